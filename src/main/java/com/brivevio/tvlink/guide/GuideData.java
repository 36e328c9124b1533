package com.brivevio.tvlink.guide;

/**
 * Parsed guide data: the channels with their programs, the schedule and
 * the TV's current source, channel and time.
 */
public class GuideData {
	public long tvTime;
    /**
     * Offset in seconds, added to unix times by formatTime.
     */
    public int timezone;
    public String currentSource;
    /**
     * Index into channels. It stays 0 when no parsed channel matches the TV's current channel.
     */
    public int currentIndex;
	public Channel[] channels;
    public ScheduleEntry[] schedule;

    public static class Channel {
        public String physicalChannel;
        public String major;
        public String minor;
        public String name;
        public Program[] programs;
    }
    
    public static class Program {
        public String title = "";
        public long start = 0;
        public long duration = 0;
    }

    public static class ChannelId {
        public String first;
        public String second;
    }
    
    public static class ScheduleEntry {
        public String major;
        public String minor;
        public String channel;
        public String show;
        /**
         * An int here, while Program.start is a long.
         */
        public int start;
    }
    
    /** Input source entry; type 0 is a TV channel identified by major and minor. */
    public static class InputSource {
    	public byte type;
    	public String detail;
    	public String label;
    	public String major;
    	public String minor;
        public String name;
        public int inputId;
        public long startTime;
        public long endTime;
    }
    
}
