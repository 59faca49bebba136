/*
 * Reading a plan sends deviceId and channelId; the answer echoes channelId and lists its rules,
 * which Gson fills from a JSON array.
 */
package com.syvoria.video.openapi.entity;

import java.util.List;

/** A channel's local record plan: one rule a day of the week. */
public class LocalRecordPlanData {
    public RequestData data = new RequestData();

    public static class RequestData {
        public String deviceId;
        public String channelId;
    }

    public static class Response {
        public ResponseData data;
    }

    public static class ResponseData {
        public String channelId;
        /**
         * Null if the answer has no rules key; an empty JSON array gives an empty list.
         */
        public List<RulesItem> rules;
    }

    /** Records on the day named by period ("Monday"...) from beginTime to endTime ("hh:mm:ss"). */
    public static class RulesItem {
        public String period;
        public String beginTime;
        public String endTime;
    }
}
