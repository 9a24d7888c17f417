package com.pelvonor.chat.common.im.model;

import java.util.List;

/**
 * The conversation list: its rows, one per other user.
 */
public class LKConversation {

    private ChatListBean chat_list;

    public LKConversation() {
    }

    public ChatListBean getChat_list() {
        return chat_list;
    }

    public void setChat_list(ChatListBean chat_list) {
        this.chat_list = chat_list;
    }

    /**
     * The rows of the conversation list.
     */
    public static class ChatListBean {

        private List<LKChatMessage> list;

        public ChatListBean() {
        }

        public List<LKChatMessage> getList() {
            return list;
        }

        public void setList(List<LKChatMessage> list) {
            this.list = list;
        }
    }
}
