package com.pelvonor.chat.common.im.model;

import java.util.List;

/**
 * Answer of the msg_list request (user/info?infos=msg_list): a page of a conversation's messages.
 * Parsed by fastjson.
 */
public class LKServerMessage {

    private MsgListBean msg_list;

    public LKServerMessage() {
    }

    public MsgListBean getMsg_list() {
        return msg_list;
    }

    public void setMsg_list(MsgListBean msg_list) {
        this.msg_list = msg_list;
    }

    /**
     * A page of messages; over is "1" when the server has more.
     */
    public static class MsgListBean {

        private List<PrivateChatBean> list;
        private String over;

        public MsgListBean() {
        }

        public List<PrivateChatBean> getList() {
            return list;
        }

        public void setList(List<PrivateChatBean> list) {
            this.list = list;
        }

        public String getOver() {
            return over;
        }

        public void setOver(String over) {
            this.over = over;
        }

        /**
         * One message: sender uid, receiver to_uid, its chat_text_id, the sender's nickname and avatar, time in ms and content.
         */
        public static class PrivateChatBean {

            private String uid;
            private String to_uid;
            private String chat_text_id;
            private String nickname;
            private String avatar;
            private long created_at_ms;
            private DataBean data;

            public PrivateChatBean() {
            }

            public String getUid() {
                return uid;
            }

            public void setUid(String uid) {
                this.uid = uid;
            }

            public String getTo_uid() {
                return to_uid;
            }

            public void setTo_uid(String to_uid) {
                this.to_uid = to_uid;
            }

            public String getChat_text_id() {
                return chat_text_id;
            }

            public void setChat_text_id(String chat_text_id) {
                this.chat_text_id = chat_text_id;
            }

            public String getNickname() {
                return nickname;
            }

            public void setNickname(String nickname) {
                this.nickname = nickname;
            }

            public String getAvatar() {
                return avatar;
            }

            public void setAvatar(String avatar) {
                this.avatar = avatar;
            }

            public long getCreated_at_ms() {
                return created_at_ms;
            }

            public void setCreated_at_ms(long created_at_ms) {
                this.created_at_ms = created_at_ms;
            }

            public DataBean getData() {
                return data;
            }

            public void setData(DataBean data) {
                this.data = data;
            }

            /**
             * Content of a message; which fields are set depends on data_type (text, gift, chat, picture, private_photo, private_video, audio, gif_face, custom, auto_help).
             */
            public static class DataBean {

                private String data_type;
                private String content;
                private String filename;
                private String name;
                private String number;
                private String chat_type;
                private boolean answer;
                private String cover;
                private String id;
                private String length;
                private String cover_filename;
                private String url;
                private long duration;
                private String file_name;

                public DataBean() {
                }

                public String getData_type() {
                    return data_type;
                }

                public void setData_type(String data_type) {
                    this.data_type = data_type;
                }

                public String getContent() {
                    return content;
                }

                public void setContent(String content) {
                    this.content = content;
                }

                public String getFilename() {
                    return filename;
                }

                public void setFilename(String filename) {
                    this.filename = filename;
                }

                public String getName() {
                    return name;
                }

                public void setName(String name) {
                    this.name = name;
                }

                public String getNumber() {
                    return number;
                }

                public void setNumber(String number) {
                    this.number = number;
                }

                public String getChat_type() {
                    return chat_type;
                }

                public void setChat_type(String chat_type) {
                    this.chat_type = chat_type;
                }

                public boolean isAnswer() {
                    return answer;
                }

                public void setAnswer(boolean answer) {
                    this.answer = answer;
                }

                public String getCover() {
                    return cover;
                }

                public void setCover(String cover) {
                    this.cover = cover;
                }

                public String getId() {
                    return id;
                }

                public void setId(String id) {
                    this.id = id;
                }

                public String getLength() {
                    return length;
                }

                public void setLength(String length) {
                    this.length = length;
                }

                public String getCover_filename() {
                    return cover_filename;
                }

                public void setCover_filename(String cover_filename) {
                    this.cover_filename = cover_filename;
                }

                public String getUrl() {
                    return url;
                }

                public void setUrl(String url) {
                    this.url = url;
                }

                public long getDuration() {
                    return duration;
                }

                public void setDuration(long duration) {
                    this.duration = duration;
                }

                public String getFile_name() {
                    return file_name;
                }

                public void setFile_name(String file_name) {
                    this.file_name = file_name;
                }

            }
        }
    }
}
