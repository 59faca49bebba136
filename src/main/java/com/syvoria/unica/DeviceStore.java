/*
 * Holds in memory what the connected alarm panel reports, for screens to read: areas, zones,
 * history, commands, scenarios, users, anomalies, utility flags and the home page's status icons.
 * The constructor fills all areas and preallocates SLOTS zones and history events, so slot numbers
 * index those lists directly. entries, scenarios and users start empty; getEntry and getScenario
 * search them linearly and return null on a miss. A single instance is shared as
 * AppState.deviceStore.
 */
package com.syvoria.unica;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the connected alarm panel reports. areas holds 15 areas; zones (0..103 wired, 104 and up
 * radio) and events hold SLOTS items each, so callers index them without checks. Area access and
 * the status icons, which screens switch on, start with a value, never null.
 */
public class DeviceStore {
    /**
     * Length of zones and events; with wired zones at 0..103, radio zones get slots 104..199,
     * which is 96 of them.
     */
    static final int SLOTS = 200;

    public enum DeviceKind { OUT, EVPROG, MOTOR, SMOKEGEN }
    public enum AreaAccess { AREA_ACCESS_NO, AREA_ACCESS_YES }
    public enum AreaArmState { AREA_DISARMED, AREA_PERIM, AREA_ARMED }
    public enum ZoneArmState { AREA_ARMED_ZONES_NO, AREA_ARMED_ZONES_YES }
    public enum ZoneAccess { ZONE_ACCESS_NO, ZONE_ACCESS_SI }
    public enum ZoneEnable { ZONE_ENABLE_NO, ZONE_ENABLE_YES }
    public enum ZoneLevel { ZONE_LOW, ZONE_HIGH }
    public enum ZoneActive { ZONE_ACTIVE_NO, ZONE_ACTIVE_YES }
    public enum CameraFlag { CAMERA_NO, CAMERA_YES }
    public enum OutputState { OUT_OFF, OUT_ON }
    public enum EnableState { OUT_ENABLE_NO, OUT_ENABLE_YES }
    public enum ScenarioState { SCENARIO_RIPOSO, SCENARIO_ESECUZIONE, SCENARIO_ESEGUITO, SCENARIO_ANNULLATO }
    public enum UserRole { USER, ADMINISTRATOR }
    public enum UserEnable { USER_ENABLE_NO, USER_ENABLE_YES }
    public enum UserTagView { USER_TAG_VIEW_NO, USER_TAG_VIEW_YES }
    public enum UserTagRegistered { USER_TAG_REGISTERED_NO, USER_TAG_REGISTERED_YES }
    public enum UserRcEnable { USER_RC_ENABLE_NO, USER_RC_ENABLE_YES }
    public enum UserRadiocomView { USER_RADIOCOM_VIEW_NO, USER_RADIOCOM_VIEW_YES }
    public enum UserCodTastEnableView { USER_COD_TAST_ENABLE_VIEW_NO, USER_COD_TAST_ENABLE_VIEW_YES }
    public enum UserAccRemView { USER_ACC_REM_VIEW_NO, USER_ACC_REM_VIEW_YES }
    // status icons of the home page
    public enum ConnectionIcon { CONNECTION_NO_ICON, CONNECTION_YES }
    public enum DisabledZonesState { DISABLED_DEVICES_NO_ICON, DISABLED_DEVICES_YES }
    public enum BatteryState { BATT_ABSENT, BATT_LEV_1, BATT_LEV_2, BATT_LEV_3, BATT_GOOD, BATT_DEAD }
    public enum MaintenanceState { MAINTENANCE_NO_ICON, MAINTENANCE_YES }
    public enum MemAlState { MEM_AL_NO_ICON, MEM_AL_YES }
    public enum MessageState { MESSAGES_NO_ICON, MESSAGES_YES }
    public enum PowerState { OFF, ON }
    public enum AssistanceState { ASSISTANCE_NO_ICON, ASSISTANCE_YES }
    /**
     * GSM_1 shows as off and GSM_2..GSM_6 as signal levels 1..5, because GsmFragment prints the
     * ordinal minus one.
     */
    public enum GsmState { GSM_NO_ICON, GSM_1, GSM_2, GSM_3, GSM_4, GSM_5, GSM_6 }
    public enum ExcludedZonesState { EXCLUDED_ZONES_NO_ICON, EXCLUDED_ZONES_YES }

    /**
     * The first memAlarmCount items of memAlarms are the area's memorised alarms.
     */
    public static class Area {
        String name;
        /**
         * Starts as AREA_ACCESS_NO so it is never null, even for an area not yet described;
         * armState and zoneState have no default and start null.
         */
        AreaAccess access = AreaAccess.AREA_ACCESS_NO;
        AreaArmState armState;
        ZoneArmState zoneState;
        int memAlarmCount;
        /**
         * Starts as an empty array, not null, so code reading up to memAlarmCount items meets no
         * null while the count is 0.
         */
        String[] memAlarms = new String[0];
    }

    // zoneId counts within zoneType ("RF" for radio zones)
    public static class Zone {
        String name;
        int zoneId;
        String zoneType;
        ZoneAccess access;
        ZoneEnable enable;
        ZoneLevel level;
        ZoneActive active;
        CameraFlag camera;
    }

    // eventId -1 is an empty slot, -2 the "loading" row
    public static class HistoryEvent {
        /**
         * Every preallocated slot starts at -1, so all SLOTS events read as empty until filled.
         */
        int eventId = -1;
        String time;
        String name;
        String area;
        String zone;
        int photoCount;
    }

    // an output, programmable event, motor or smoke generator; index is its number on the panel
    public static class DeviceEntry {
        DeviceKind kind;
        int index;
        String label;
        /**
         * A section row is a heading, not a device; refreshCommandScreens skips such rows when it
         * redraws the lamps.
         */
        boolean isSection;
        OutputState state;
        EnableState enableState;
        int sortOrder;
    }

    // startTime (epoch seconds) and duration (seconds) time a running scenario
    public static class ScenarioItem {
        int id;
        String name;
        ScenarioState state;
        long startTime;
        long duration;
    }

    public static class UserEntry {
        String name;
        int order;
        UserEnable enabled;
        UserTagView tagView;
        UserTagRegistered tagRegistered;
        UserRadiocomView radiocomView;
        UserRcEnable radiocomEnabled;
        UserCodTastEnableView tastView;
        UserAccRemView remAccView;
    }

    Area[] areas = new Area[15];
    Area area24 = new Area();  // the 24-hour area: alarm memory only
    ArrayList<Zone> zones = new ArrayList<>();
    ArrayList<HistoryEvent> events = new ArrayList<>();
    ArrayList<DeviceEntry> entries = new ArrayList<>();
    ArrayList<ScenarioItem> scenarios = new ArrayList<>();
    /**
     * Keyed by user number; LinkedHashMap iterates in insertion order, so users list in the order
     * they were put in.
     */
    Map<Integer, UserEntry> users = new LinkedHashMap<>();
    /**
     * Starts at the lower role, USER.
     */
    UserRole userRole = UserRole.USER;

    ArrayList<String> anomalies = new ArrayList<>();
    /**
     * allAnomalies and filteredAnomalies are the two lists a forced arming can show; useFilter
     * picks one.
     */
    ArrayList<String> allAnomalies = new ArrayList<>();
    ArrayList<String> filteredAnomalies = new ArrayList<>();
    boolean useFilter;  // forced arming lists filteredAnomalies instead of allAnomalies
    int anomalyCount;
    ArrayList<String> alarmedZones = new ArrayList<>();

    // which utility commands the panel offers, and the state of those that toggle
    boolean userSetupEnabled, tastSetupEnabled, radioComAvailable, manutAvailable;
    boolean testSensorAvailable, testSirenAvailable, onDemandAvailable;
    boolean manutActive, testSensorActive, onDemandActive, radioComActive, tagAssigned;

    /**
     * Each icon field starts at its no-icon or off value, so a switch over it never meets null.
     */
    ConnectionIcon connectionIcon = ConnectionIcon.CONNECTION_NO_ICON;
    DisabledZonesState disabledZonesState = DisabledZonesState.DISABLED_DEVICES_NO_ICON;
    BatteryState batteryState = BatteryState.BATT_ABSENT;
    MaintenanceState maintenanceState = MaintenanceState.MAINTENANCE_NO_ICON;
    MemAlState memAlState = MemAlState.MEM_AL_NO_ICON;
    MessageState messageState = MessageState.MESSAGES_NO_ICON;
    PowerState powerState = PowerState.OFF;
    AssistanceState assistanceState = AssistanceState.ASSISTANCE_NO_ICON;
    GsmState gsmState = GsmState.GSM_NO_ICON;
    ExcludedZonesState excludedZonesState = ExcludedZonesState.EXCLUDED_ZONES_NO_ICON;

    // history download: index counts the events received since the request
    boolean historyComplete, historyReceived, loading, detached;
    int index;

    // screen state kept here for the menus
    boolean vigilPageSelected, imagesPageSelected, secCompanyRequested;

    /**
     * Fills all 15 areas and the SLOTS zones and events up front, so index access from 0 to
     * SLOTS-1 never finds a missing element; area24 is already built at its declaration.
     */
    DeviceStore() {
        for (int i = 0; i < areas.length; i++)
            areas[i] = new Area();
        for (int i = 0; i < SLOTS; i++) {
            zones.add(new Zone());
            events.add(new HistoryEvent());
        }
    }

    // null when the panel has no entry of this kind and index
    DeviceEntry getEntry(int index, DeviceKind kind) {
        // Matches on kind and index together, because index alone can repeat across kinds; the
        // first match wins if a pair repeats.
        for (DeviceEntry e : entries)
            if (e.kind == kind && e.index == index)
                return e;
        return null;
    }

    /**
     * Linear search by id; null when no scenario has it, the first match when ids repeat.
     */
    ScenarioItem getScenario(int id) {
        for (ScenarioItem s : scenarios)
            if (s.id == id)
                return s;
        return null;
    }
}
