/*
 * Holds the string keys callers can use in an event's extra JSON and the integer values for the
 * audience-type key.
 */
package com.baidu.mobads.action;

public class ActionParam {

    public static final class Key {
        public static final String AUDIENCE_TYPE = "audience_type";  // 用于标识新老用户，值分别为：0-新用户，1-老用户
        public static final String PURCHASE_MONEY = "purchase_money";  // 用于标识事件的价值
        /**
         * DeviceInfoBuilder.buildActionJson lifts this key out of the extra params into a
         * top-level outer_action_id field.
         */
        public static final String OUTER_ACTION_ID = "outer_action_id";  // 用于标识事件在三方的ID
        public static final String LENGTH_OF_STAY = "length_of_stay";  // 用于标识页面停留时长
    }

    public static final class Value {
        public static final int AUDIENCE_TYPE_NEW = 0;  // 新用户
        public static final int AUDIENCE_TYPE_USED = 1;  // 老用户
    }
}
