/*
 * A request-only type whose data holds one recording plan for a channel: its daily time window as
 * two strings and the days it applies to.
 */
package com.syvoria.video.openapi.entity;

/** Records a channel locally from beginTime to endTime ("hh:mm:ss") on the days of period, e.g. "Monday, Tuesday". */
public class SetLocalRecordPlanData {
    public RequestData data = new RequestData();

    public static class RequestData {
        public String deviceId;
        public String channelId;
        public String beginTime;
        public String endTime;
        public String period;
    }
}
