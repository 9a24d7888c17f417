package com.pelvonor.chat.common.im.IInterface;

/**
 * Numeric message-kind codes. 0 is typing, content kinds run 1 to 19, and 20 and 21 are service
 * chats. Each value must stay distinct.
 */
public interface LKMessageType {
    int typing = 0;              //输入

    int text = 1;                //文字
    int gift = 2;                //赠送礼物
    int av_chat = 3;             //视频聊天
    int private_photo = 4;       //私密照片
    int private_video = 5;       //私密视频
    int tip = 6;                 //提示
    int user_gift_log = 7;       //赠送礼物
    int photo_pay = 8;           //收费照片请求
    int video_pay = 9;           //收费视频请求
    int user_block = 10;         //被拉黑
    int user_relation = 11;      //好友关系的改变
    int user_bag_new_item = 12;  //接收到背包礼物
    int notice = 13;             //普通通知
    int private_pay = 14;        //收费聊天
    int audio = 15;              //语音
    int gif_face = 16;           //特权表情
    int custom = 17;             //常用语
    int picture = 18;            //表情包
    int apply_friend = 19;       //申请加好友

    int customer = 20;           //在线客服
    int service = 21;            //实名认证客服
}
