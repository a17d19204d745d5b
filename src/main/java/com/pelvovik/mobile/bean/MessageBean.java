/*
 * Models a server push as JSON with short keys mapped by @SerializedName. The envelope holds an
 * id, a target uid, a numeric type and a time, plus one payload object per message family. convert
 * parses the envelope with the shared Gson, and most nested payload classes have their own
 * convert. getMsg uses MSG_TYPE to pick the payload that matches msgType and serializes it back to
 * JSON.
 */
package com.pelvovik.mobile.bean;

import com.pelvovik.mobile.common.MSG_TYPE;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/** 服务器推送过来的消息 */
public class MessageBean implements Serializable {

	/**
	 * Shared by the envelope and the nested convert methods. Gson instances are thread-safe, so
	 * one static copy serves them all.
	 */
	public static Gson gson = new Gson();
	@SerializedName("mid")
	private String msgId;
	@SerializedName("tuid")
	private Long toUid;
	@SerializedName("mtype")
	private Integer msgType;
	@SerializedName("tmsg")
	private TextMsg textMsg;
	@SerializedName("fmsg")
	private FriendMsg friendMsg;
	@SerializedName("gmsg")
	private GroupMsg groupMsg;
	/**
	 * This is typed as the nested MessageBean.ChatMsg below, which inside this class shadows the
	 * stored ChatMsg model of the same package.
	 */
	@SerializedName("cmsg")
	private ChatMsg chatMsg;
	@SerializedName("wmsg")
	private WithdrawMsg withdrawMsg;
	@SerializedName("omsg")
	private OrderMsg orderMsg;
	@SerializedName("amsg")
	private ActivityMsg activityMsg;
	@SerializedName("imsg")
	private InteractMsg interactMsg;
	/**
	 * Read from key t. It stays null when the parsed JSON omits that key, because the field is a
	 * boxed Long.
	 */
	@SerializedName("t")
	private Long time;

	public MessageBean() {
	}

	/**
	 * Delegates to the full constructor with time set to the current epoch milliseconds.
	 */
	public MessageBean(String msgId, Long toUid, Integer msgType) {
		this(msgId, toUid, msgType, System.currentTimeMillis());
	}

	public MessageBean(String msgId, Long toUid, Integer msgType, Long time) {
		this.msgId = msgId;
		this.toUid = toUid;
		this.msgType = msgType;
		this.time = time;
	}

	public static MessageBean convert(String string) {
		return gson.fromJson(string, MessageBean.class);
	}

	/**
	 * Returns the argument unchanged only for CHAT. Each other listed type replaces it with the
	 * JSON of its payload field, and any type not listed gives an empty string. Gson turns a null
	 * payload field into the text null.
	 */
	public String getMsg(String string) {
		switch (MSG_TYPE.valueOf(msgType)) {
			case CHAT:
				break;
			case FRIEND:
			case FRIEND_AGREE:
			case FRIEND_REFUSED:
				// For a FRIEND push with uid 5 and un "x", this yields
				// {"uid":5,"un":"x","handle":0}, because an unset handle is 0.
				string = gson.toJson(friendMsg);
				break;
			case GROUP:
			case GROUP_AGREE:
			case GROUP_REFUSED:
			case GROUP_ADD_MEMBER:
			case GROUP_DEL_MEMBER:
				string = gson.toJson(groupMsg);
				break;
			case WITHDRAW_AUDIT_SUC:
			case WITHDRAW_AUDIT_FAIL:
			case WITHDRAW_TRANSFER_SUC:
			case WITHDRAW_TRANSFER_FAIL:
				string = gson.toJson(withdrawMsg);
				break;
			case ORDER_CONFIRMED:
			case ORDER_PAID:
			case ORDER_CANCLED:
			case ORDER_REFUND:
				string = gson.toJson(orderMsg);
				break;
			case ACTIVITY_EXPIRED:
			case ACTIVITY_JOINED:
			case ACTIVITY_ORDERED:
			case ACTIVITY_ORDER_PAID:
			case ACTIVITY_ORDER_CANCLED:
			case ACTIVITY_ORDER_COMPLETE:
			case COMMISSION_ENTER_ACCOUNT:
			case OWNER_CERTED:
			case OWNER_CERTED_FAIL:
				string = gson.toJson(activityMsg);
				break;
			case THREAD_REPLIED:
			case NOTE_REPLIED:
			case CUSTOM_REPLIED:
				string = gson.toJson(interactMsg);
				break;
			default:
				string = "";
				break;
		}
		return string;
	}

	public Integer getMsgType() {
		return msgType;
	}

	public String getMsgId() {
		return msgId;
	}

	public Long getTime() {
		return time;
	}

	public Long getToUid() {
		return toUid;
	}

	public void setTextMsg(TextMsg textMsg) {
		this.textMsg = textMsg;
	}

	public void setFriendMsg(FriendMsg friendMsg) {
		this.friendMsg = friendMsg;
	}

	public void setGroupMsg(GroupMsg groupMsg) {
		this.groupMsg = groupMsg;
	}

	public void setChatMsg(ChatMsg chatMsg) {
		this.chatMsg = chatMsg;
	}

	public void setWithdrawMsg(WithdrawMsg withdrawMsg) {
		this.withdrawMsg = withdrawMsg;
	}

	public void setOrderMsg(OrderMsg orderMsg) {
		this.orderMsg = orderMsg;
	}

	public void setActivityMsg(ActivityMsg activityMsg) {
		this.activityMsg = activityMsg;
	}

	public void setInteractMsg(InteractMsg interactMsg) {
		this.interactMsg = interactMsg;
	}

	/**
	 * Payload for FRIEND, FRIEND_AGREE and FRIEND_REFUSED. uid and handle keep their Java names as
	 * JSON keys, while unick maps to un.
	 */
	public static class FriendMsg implements Serializable {
		Long uid;

		@SerializedName("un")
		String unick;

		int handle;

		public FriendMsg() {
		}

		public FriendMsg(Long uid, String unick) {
			this.uid = uid;
			this.unick = unick;
		}

		public static FriendMsg convert(String string) {
			return gson.fromJson(string, FriendMsg.class);
		}

		public Long getUid() {
			return uid;
		}

		public String getUnick() {
			return unick;
		}

		public int getHandle() {
			return handle;
		}

		public void setHandle(int handle) {
			this.handle = handle;
		}
	}

	/**
	 * Payload for the five GROUP types. gid keeps its own name as a JSON key, while unick and
	 * gname are read from un and gn.
	 */
	public static class GroupMsg implements Serializable {
		Long uid;

		@SerializedName("un")
		String unick;
		Long gid;

		@SerializedName("gn")
		String gname;

		int handle;

		public GroupMsg() {
		}

		public GroupMsg(Long uid, String unick, Long gid, String gname) {
			this.uid = uid;
			this.unick = unick;
			this.gid = gid;
			this.gname = gname;
		}

		public static GroupMsg convert(String string) {
			return gson.fromJson(string, GroupMsg.class);
		}

		public Long getUid() {
			return uid;
		}

		public String getUnick() {
			return unick;
		}

		public Long getGid() {
			return gid;
		}

		public String getGname() {
			return gname;
		}

		public int getHandle() {
			return handle;
		}

		public void setHandle(int handle) {
			this.handle = handle;
		}
	}

	/**
	 * Payload stored under the cmsg key. For CHAT, getMsg returns its caller's string and does not
	 * serialize this object.
	 */
	public static class ChatMsg implements Serializable {
		Long uid;

		@SerializedName("un")
		String unick;

		@SerializedName("c")
		String content;
		
		Long mid;
		
		public ChatMsg() {
		}

		public ChatMsg(Long uid, String unick, String content, Long mid) {
			this.uid = uid;
			this.unick = unick;
			this.content = content;
			this.mid = mid;
		}

		public static ChatMsg convert(String string) {
			return gson.fromJson(string, ChatMsg.class);
		}

		public Long getUid() {
			return uid;
		}

		public String getUnick() {
			return unick;
		}

		public String getContent() {
			return content;
		}

		public Long getMid() {
			return mid;
		}
	}

	/**
	 * Payload for the four WITHDRAW types. amount is read from a and applyTime from at.
	 */
	public static class WithdrawMsg implements Serializable {
		@SerializedName("a")
		Integer amount;

		@SerializedName("at")
		Long applyTime;

		public WithdrawMsg() {
		}

		public WithdrawMsg(Integer amount, Long applyTime) {
			this.amount = amount;
			this.applyTime = applyTime;
		}

		public static WithdrawMsg convert(String string) {
			return gson.fromJson(string, WithdrawMsg.class);
		}

		public Integer getAmount() {
			return amount;
		}

		public Long getApplyTime() {
			return applyTime;
		}
	}

	/**
	 * Payload for the four ORDER types, read from the keys oid and otype.
	 */
	public static class OrderMsg implements Serializable {
		@SerializedName("oid")
		Long orderId;

		@SerializedName("otype")
		Integer orderType;

		public OrderMsg() {
		}

		public OrderMsg(Long orderId, Integer orderType) {
			this.orderId = orderId;
			this.orderType = orderType;
		}

		public static OrderMsg convert(String string) {
			return gson.fromJson(string, OrderMsg.class);
		}

		public Long getOrderId() {
			return orderId;
		}

		public Integer getOrderType() {
			return orderType;
		}
	}

	/**
	 * Shared payload for the activity, commission and owner-certification types. amount comes from
	 * a, unick from un and gname from gn, and the other fields use their own names.
	 */
	public static class ActivityMsg implements Serializable {
		Long aid;

		String theme;
		
		@SerializedName("a")
		Integer amount;

		Long uid;

		@SerializedName("un")
		String unick;

		Long gid;

		@SerializedName("gn")
		String gname;

		public ActivityMsg() {
		}

		public ActivityMsg(Long aid, String theme, Integer amount, Long uid, String unick,
						   Long gid, String gname) {
			this.aid = aid;
			this.theme = theme;
			this.amount = amount;
			this.uid = uid;
			this.unick = unick;
			this.gid = gid;
			this.gname = gname;
		}

		public static ActivityMsg convert(String string) {
			return gson.fromJson(string, ActivityMsg.class);
		}

		public Long getAid() {
			return aid;
		}

		public String getTheme() {
			return theme;
		}

		public Integer getAmount() {
			return amount;
		}

		public Long getUid() {
			return uid;
		}

		public String getUnick() {
			return unick;
		}

		public Long getGid() {
			return gid;
		}

		public String getGname() {
			return gname;
		}
	}
	
	/**
	 * 文本消息
	 *
	 */
	public static class TextMsg implements Serializable {

		/**
		 * Read from key c. Unlike the other payloads, this class has no convert method and no
		 * getMsg case.
		 */
		@SerializedName("c")
		String content;

		public TextMsg() {
		}

		public TextMsg(String content) {
			this.content = content;
		}

		public String getContent() {
			return content;
		}
	}
	
	/**
	 * 互动消息
	 *
	 */
	public static class InteractMsg implements Serializable {
		Long uid;

		@SerializedName("un")
		String unick;

		Long gid;

		@SerializedName("gn")
		String gname;

		/**
		 * The target and reply fields use tid, tc, ta, rid and rc as JSON keys. In getMsg this
		 * payload serves THREAD_REPLIED, NOTE_REPLIED and CUSTOM_REPLIED.
		 */
		@SerializedName("tid")
		Long targetId;

		@SerializedName("tc")
		String targetContent;

		@SerializedName("ta")
		String targetAttach;

		@SerializedName("rid")
		Long replyId;

		@SerializedName("rc")
		String replyContent;

		public InteractMsg() {
		}

		public InteractMsg(Long uid, String unick, Long gid, String gname, Long targetId,
						   String targetContent, String targetAttach, 
						   Long replyId, String replyContent) {
			this.uid = uid;
			this.unick = unick;
			this.gid = gid;
			this.gname = gname;
			this.targetId = targetId;
			this.targetContent = targetContent;
			this.targetAttach = targetAttach;
			this.replyId = replyId;
			this.replyContent = replyContent;
		}

		public static InteractMsg convert(String string) {
			return gson.fromJson(string, InteractMsg.class);
		}

		public Long getUid() {
			return uid;
		}

		public String getUnick() {
			return unick;
		}

		public Long getGid() {
			return gid;
		}

		public String getGname() {
			return gname;
		}

		public Long getTargetId() {
			return targetId;
		}

		public String getTargetContent() {
			return targetContent;
		}

		public String getTargetAttach() {
			return targetAttach;
		}
		
		public Long getReplyId() {
			return replyId;
		}

		public String getReplyContent() {
			return replyContent;
		}
	}
}
