package com.pelvovik.mobile.common;

/**
 * Codes are the server push_type values and have gaps, so look them up by value, never by ordinal.
 */
public enum  MSG_TYPE{
    TEXT(1),//系统消息
    FRIEND(2), //好友请求
    GROUP(3),//加群邀请
    FRIEND_AGREE(4), //好友请求通过
    FRIEND_REFUSED(5), //好友请求拒绝
    GROUP_AGREE(6), //加群请求通过
    GROUP_REFUSED(7), //加群请求拒绝
    GROUP_ADD_MEMBER(8), //群成员添加
    GROUP_DEL_MEMBER(9), //群成员删除
    OFF_LINE (10),//被挤下线
    SSO_ERROR (11),//SSO错误
    CHAT(12),//单聊消息
    WITHDRAW_AUDIT_SUC(20),//提现申请已审核
    WITHDRAW_AUDIT_FAIL(21),//提现申请审核失败
    WITHDRAW_TRANSFER_SUC(22),//提现申请已转账
    WITHDRAW_TRANSFER_FAIL(23),//提现申请转账失败
    ORDER_CONFIRMED(30),//你的活动成功了，联系他们吧
    ORDER_PAID(31),//房客付款
    ORDER_CANCLED(32),//房客取消订单
    ORDER_REFUND(33),//订单取消退款
    ACTIVITY_EXPIRED(40),//你的活动过期了，重新发布吧
    COMMISSION_ENTER_ACCOUNT(41),//佣金已转入你的账户
    OWNER_CERTED(42),//房东已通过认证
    OWNER_CERTED_FAIL (43),//房东未通过认证
    ACTIVITY_JOINED(44),//房客加入房间：加入群聊
    ACTIVITY_ORDERED(45),//房客成功预订：加入群聊
    ACTIVITY_ORDER_PAID(46),//订单付款后，房客加入房间：加入群聊
    ACTIVITY_ORDER_CANCLED(47),//订单取消
    ACTIVITY_ORDER_COMPLETE(48),//房客完成订单：评价房间
    THREAD_REPLIED(60),//果房被评论
    NOTE_REPLIED(62),//果饭被评论
    CUSTOM_REPLIED(64);//自定义被评论

    MSG_TYPE(int value) {
        this.value = value;
    }

    int value;

    public int value() {
        return value;
    }

    /**
     * True exactly when valueOf(value) would return a type.
     */
    public static boolean consists(int value) {

        for (MSG_TYPE type : MSG_TYPE.values())
            if (type.value() == value)
                return true;
        return false;
    }

    /**
     * Overloads the built-in valueOf(String). Returns null for an unknown code, which addMsgs uses
     * to drop such messages.
     */
    public static MSG_TYPE valueOf(int code) {
        for (MSG_TYPE type : MSG_TYPE.values()) {
            if (type.value() == code) {
                return type;
            }
        }
        return null;
    }
}
