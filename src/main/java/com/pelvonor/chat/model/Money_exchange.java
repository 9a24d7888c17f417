package com.pelvonor.chat.model;

import java.util.List;

/**
 * Money to coin exchange offer ("money_exchange_data"): the ratio text and the packages.
 */
public class Money_exchange {

    private MoneyExchangeDataBean money_exchange_data;

    public MoneyExchangeDataBean getMoney_exchange_data() {
        return money_exchange_data;
    }

    public void setMoney_exchange_data(MoneyExchangeDataBean money_exchange_data) {
        this.money_exchange_data = money_exchange_data;
    }

    public static class MoneyExchangeDataBean {

        private String ratio;
        private List<ListBean> list;

        public String getRatio() {
            return ratio;
        }

        public void setRatio(String ratio) {
            this.ratio = ratio;
        }

        public List<ListBean> getList() {
            return list;
        }

        public void setList(List<ListBean> list) {
            this.list = list;
        }

        /**
         * A package: money paid and coins received, as text.
         */
        public static class ListBean {

            private String money;
            private String coin;

            public String getMoney() {
                return money;
            }

            public void setMoney(String money) {
                this.money = money;
            }

            public String getCoin() {
                return coin;
            }

            public void setCoin(String coin) {
                this.coin = coin;
            }
        }
    }
}
