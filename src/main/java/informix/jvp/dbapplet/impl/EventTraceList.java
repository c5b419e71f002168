/*
 * Keeps a fixed table of per-event counters that timing traces add to; each slot pairs an event
 * number, used as the array index, with a label, a count and a total time. initEventTraceList must
 * run first, because until then every slot is null and PrintEventTraceList would fail.
 */
package informix.jvp.dbapplet.impl;

public class EventTraceList {
    /**
     * Event numbers are used directly as indexes, so each one must be below 256.
     */
    public static final int numEventTraces = 256; //only few are used
    public static EventTrace eList[] = new EventTrace[numEventTraces];


    //Choose who to record the traces for
    /*JAVA Language Manager */
    public static final int EventJavaUDRExec = 1;
    public static final int EventContextOpenClose = 2;
    public static final int EventLangCOverhead = 3;
    public static final int EventContextSwitch = 4;
    public static final int EventSAPIDispatch = 5;
    public static final int EventC2JAVAContextSwitch = 6;
    public static final int EventJAVA2CContextSwitch = 7;
    public static final int EventLangJavaUDR = 21; //from udr context to the end
    public static final int EventUserUDRCode = 22; //the user code
    public static final int EventJavaToSQLMapping = 23;
    public static final int EventStartJavaThread = 24;

    public static void initEventTraceList() {
        // Every slot gets an object, so any index from 0 to 255 can be updated; the slots that are
        // not named keep the label "Undefined".
        for (int i = 0; i < numEventTraces; i++) {
            eList[i] = new EventTrace();
            eList[i].numEvents = 0;
            eList[i].cumEventTime = 0;
            eList[i].eventName = "Undefined";
        }
        eList[EventJavaUDRExec].eventName = "Total Java UDR execution time";
        eList[EventContextOpenClose].eventName = "Java Context Open/Close";
        eList[EventLangCOverhead].eventName = "C-part lang manager overhead";
        eList[EventContextSwitch].eventName = "Context switch overhead";
        eList[EventC2JAVAContextSwitch].eventName = "C2JAVA Context switch overhead";
        eList[EventJAVA2CContextSwitch].eventName = "JAVA2C Context switch overhead";
        eList[EventSAPIDispatch].eventName = "SAPI dispatch loop";
        eList[EventLangJavaUDR].eventName = "Java lang manager with user UDR code";
        eList[EventUserUDRCode].eventName = "User's UDR code";
        eList[EventJavaToSQLMapping].eventName = "Java to SQL type mapping";
        eList[EventStartJavaThread].eventName = "Java thread creation/destroy";
    }

    public static void PrintEventTraceList() {
        System.out.println("Events recorded: JVP = " + UDRDBAContextImpl.vpid);
        for (int i = 0; i < numEventTraces; i++) {
            // Events with a count but zero total time are skipped too, since only cumEventTime is
            // tested.
            if (eList[i].cumEventTime == 0) {
                continue;
            }
            System.out.println("    Event: " + eList[i].eventName);

            System.out.println("\tNumEvents: " + eList[i].numEvents);
            System.out.println("\tTotalTime: " + eList[i].cumEventTime);
        }
    }
}
