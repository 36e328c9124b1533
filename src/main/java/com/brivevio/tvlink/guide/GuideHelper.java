/*
 * Keeps the TV guide in a cache entry as JSON and converts it to and from GuideData. loadGuide
 * reads the cached text and hands it to parseGuide, and saveGuide writes a GuideData back under
 * the same store and key. parseGuide drops channels and program titles found in the ignore lists
 * from TvInfoStore, and records where the TV's current channel sits in the filtered channel list.
 * The channel helpers convert single channels to and from a different JSON key set and compare
 * channels with inputs. The source helpers map an input's numeric value to an icon and to a colour
 * group.
 */
package com.brivevio.tvlink.guide;

import android.content.Context;

import com.brivevio.tvlink.R;
import com.brivevio.tvlink.cache.CacheStore;
import com.brivevio.tvlink.favorites.TvInfoStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loading, saving and parsing of guide data, plus channel and input helpers.
 */
public final class GuideHelper {

	// ─── cache ───────────────────────────────────────────────────────────

    public static GuideData loadGuide(Context context) {
        GuideData data;
        // The store and key match the ones saveGuide writes, so this reads back the last saved
        // guide. A null string means nothing is cached, and the method then returns null instead
        // of an empty GuideData.
        String guideString = new CacheStore(context, "epg", true, (byte) 0).getString("guide_data", false);
        if (guideString != null) {
            data = parseGuide(context, guideString);
        } else {
            data = null;
        }
        return data;
    }

    /**
     * Serialises data with the keys parseGuide reads, overwriting the cached guide. Channels use
     * maj, min and ptc here, unlike channelToJson. data.schedule, data.channels and each channel's
     * programs must be non-null arrays; an empty array writes an empty JSON array. If data came
     * from parseGuide, ignored channels and programs were already dropped, so they are not written
     * back.
     */
    public static void saveGuide(Context context, GuideData data) {

        JSONObject guideJson = new JSONObject();
        try {
            guideJson.put("timezone", data.timezone);
            guideJson.put("tv_time", data.tvTime);
            guideJson.put("currentSource", data.currentSource);
            JSONObject currentChannelJson = new JSONObject();
            // Without a channel at currentIndex (an empty channel list) the current channel is
            // written empty, which parseGuide reads as no current channel.
            if (data.currentIndex >= 0 && data.currentIndex < data.channels.length) {
                currentChannelJson.put("min", data.channels[data.currentIndex].minor);
                currentChannelJson.put("maj", data.channels[data.currentIndex].major);
                currentChannelJson.put("ptc", data.channels[data.currentIndex].physicalChannel);
                currentChannelJson.put("name", data.channels[data.currentIndex].name);
            }
            guideJson.put("currentChannel", currentChannelJson);

            // schedule array json
            JSONArray scheduleJsonArray = new JSONArray();
            for (int s = 0, sCount = data.schedule.length; s < sCount; s++) {
                JSONObject scheduleJson = new JSONObject();
                scheduleJson.put("major", data.schedule[s].major);
                scheduleJson.put("minor", data.schedule[s].minor);
                scheduleJson.put("channel", data.schedule[s].channel);
                scheduleJson.put("show", data.schedule[s].show);
                scheduleJson.put("start", data.schedule[s].start);
                scheduleJsonArray.put(scheduleJson);
            }
            guideJson.put("schedule", scheduleJsonArray);
            // channels array json
            JSONArray channelsJsonArray = new JSONArray();
            for (int i = 0, count = data.channels.length; i < count; i++) {
                JSONObject channelJson = new JSONObject();
                channelJson.put("min", data.channels[i].minor);
                channelJson.put("maj", data.channels[i].major);
                channelJson.put("ptc", data.channels[i].physicalChannel);
                channelJson.put("name", data.channels[i].name);
                // program array json
                JSONArray programJsonArray = new JSONArray();
                for (int p = 0, pCount = data.channels[i].programs.length; p < pCount; p++) {
                    JSONObject programJson = new JSONObject();
                    programJson.put("duration", data.channels[i].programs[p].duration);
                    programJson.put("title", data.channels[i].programs[p].title);
                    programJson.put("start", data.channels[i].programs[p].start);
                    // Description and rating are written as empty strings; parseGuide never reads
                    // them and Program has no fields for them.
                    programJson.put("description", "");
                    programJson.put("rating", "");
                    programJsonArray.put(programJson);
                }
                channelJson.put("programs", programJsonArray);
                channelsJsonArray.put(channelJson);
            }
            // If any put throws, the catch ends building early and the store still writes whatever
            // guideJson holds by then.
            guideJson.put("channels", channelsJsonArray);

        } catch (Exception ex){
        }
        // save guide data
        new CacheStore(context, "epg", true, (byte) 0).putString("guide_data", guideJson.toString(), -2);
    }

    // converts unix time to 12 hour format with leading zeros if needed
    // format returned as 0:00, 0:30, 1:00 etc.
    public static String formatTime(long unixTime, long timeZone) {
        // Offset and time are in seconds. The hour is then read in UTC: unixTime 45000 and
        // timeZone 1800 give 46800 s, which is 13:00 and shows as
        // "1:00".
        long javaTime = (unixTime + timeZone) * 1000;
        Date time = new Date(javaTime);
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTime(time);
        // Calendar.HOUR is the 12-hour field, 0 to 11, so 12:30 UTC comes out as "0:30" and no AM
        // or PM marker is kept.
        int hour = cal.get(Calendar.HOUR);
        int min = cal.get(Calendar.MINUTE);
        StringBuilder minStr = new StringBuilder();
        // Minutes below 10 get a leading zero, so 13:05 reads "1:05"; hours never get one.
        if (min > 9) {
            minStr.append(Integer.toString(min));
        } else {
            minStr.append("0").append(Integer.toString(min));
        }
        StringBuilder hourStr = new StringBuilder();
        hourStr.append(Integer.toString(hour)).append(":").append(minStr.toString());
        return hourStr.toString();
    }

	// ─── parser ──────────────────────────────────────────────────────────
	
    public static GuideData parseGuide(Context context, String json) {
    	// Fields are read in order, and a JSONException stops the parse at that point. Fields
    	// already set stay, and later ones keep their defaults, so channels or schedule can be
    	// left null and currentIndex left at 0.
    	GuideData guideData = new GuideData();
        // Keeps null fields when the TV reports no current channel, so no parsed channel can match
        // it and currentIndex stays 0.
        GuideData.Channel currentChName = new GuideData.Channel();
        // get ignored values (if any) for channels and programs
        GuideData.Channel[] ignoredChannels = TvInfoStore.getChannels(context);
        String[] ignoredPrograms = TvInfoStore.getPrograms(context);
        try {
            JSONObject root = new JSONObject(json);
            guideData.timezone = Integer.parseInt(root.getString("timezone"));
            guideData.tvTime = Long.parseLong(root.getString("tv_time"));
            final String schedule = root.getString("schedule");
            guideData.currentSource = root.getString("currentSource");
            // get information about current channel from TV
            final String currentChannel = root.getString("currentChannel");
            // An empty JSON object "{}" is two characters long, so only a current channel with
            // content is parsed. The "{}" that saveGuide writes for an empty channel list is
            // skipped.
            if (currentChannel.length() > 2) {
                JSONObject jsonCurrentChannel = new JSONObject(currentChannel);
                // populate current channel object
                currentChName.name = jsonCurrentChannel.getString("name");
                currentChName.physicalChannel = jsonCurrentChannel.getString("ptc");
                currentChName.major = jsonCurrentChannel.getString("maj");
                currentChName.minor = jsonCurrentChannel.getString("min");
            }
            // create schedule array if not empty
            ArrayList<GuideData.ScheduleEntry> scheduleArray = new ArrayList<GuideData.ScheduleEntry>();
            // Same length test as above: "[]" leaves the schedule empty, giving a zero-length
            // array rather than null. Schedule entries are kept whatever the ignore lists hold.
            if (schedule.length() > 2) {
                JSONArray jsonSchedule = new JSONArray(schedule);
                int s = jsonSchedule.length();
                if (s > 0) {
                    // setup array of ScheduleEntry entries
                    for (int i = 0; i < s; i++) {
                        GuideData.ScheduleEntry scheduleObj = new GuideData.ScheduleEntry();
                        JSONObject o = jsonSchedule.getJSONObject(i);
                        scheduleObj.major = o.getString("major");
                        scheduleObj.minor = o.getString("minor");
                        scheduleObj.channel = o.getString("channel");
                        scheduleObj.start = Integer.parseInt(o.getString("start"));
                        scheduleObj.show = o.getString("show");
                        scheduleArray.add(scheduleObj);
                    }
                }
            }
            // create schedule array for guideData var
            guideData.schedule = new GuideData.ScheduleEntry[scheduleArray.size()];
            // populate schedule array for guideData var
            for (int i = 0, arrayCount = scheduleArray.size(); i < arrayCount; i++) {
                guideData.schedule[i] = scheduleArray.get(i);
            }
            // get channels and program information
            JSONArray channels = new JSONArray(root.getString("channels"));
            ArrayList<GuideData.Channel> channelArray = new ArrayList<GuideData.Channel>();
            // create array of GuideData.Channel objects
            for (int i = 0; i < channels.length(); i++) {
                JSONObject channel = channels.getJSONObject(i);
                GuideData.Channel chObj = new GuideData.Channel();
                chObj.name = channel.getString("name");
                chObj.physicalChannel = channel.getString("ptc");
                chObj.major = channel.getString("maj");
                chObj.minor = channel.getString("min");
                // check if this is a channel we want to skip
                boolean chSkip = false;
                // A channel is skipped when any ignored entry has the same major, minor and name;
                // the physical channel is not compared. A skipped channel is left out entirely,
                // not kept with an empty program list.
                if (ignoredChannels != null) {
                    for (GuideData.Channel fav : ignoredChannels) {
                        // current channel is ignored so set skip var to true
                        if (isSameChannel(fav, chObj)) {
                            chSkip = true;
                        }
                    }
                }
                // create array of Program objects
                if (!chSkip) {
                    JSONArray programs = channel.getJSONArray("programs");
                    int count = programs.length();
                    ArrayList<GuideData.Program> progsArray = new ArrayList<GuideData.Program>();
                    // populate array of Program objects
                    for (int p = 0; p < count; p++) {
                        JSONObject prog = programs.getJSONObject(p);
                        GuideData.Program progObj = new GuideData.Program();
                        progObj.title = prog.getString("title");
                        progObj.start = Long.parseLong(prog.getString("start"));
                        progObj.duration = Long.parseLong(prog.getString("duration"));
                        // skip programs that are ignored
                        boolean progSkip = false;
                        // Titles are compared with equals, so a program is dropped only on an
                        // exact, case-sensitive title match.
                        for (final String favorite : ignoredPrograms) {
                            if (progObj.title.equals(favorite)) {
                                progSkip = true;
                            }
                        }
                        if (!progSkip) {
                            progsArray.add(progObj);
                        }
                    }
                    // set Channel.programs
                    GuideData.Program[] programArray = new GuideData.Program[progsArray.size()];
                    // populate program array
                    for (int pc = 0, prgCount = progsArray.size(); pc < prgCount; pc++) {
                        programArray[pc] = progsArray.get(pc);
                    }
                    // set channel array object
                    chObj.programs = programArray;
                    // is current channel, set currentIndex to its position in the channels array
                    if (chObj.major.equals(currentChName.major) && chObj.minor.equals(currentChName.minor)
                            && chObj.name.equals(currentChName.name)) {
                        // The index is taken before the add, so it is the position in the filtered
                        // list: with channels A (ignored), B and C, and C current, currentIndex is
                        // 1. If several channels match, the last one wins. If the current channel
                        // is ignored, currentIndex stays at its default 0.
                        guideData.currentIndex = channelArray.size();
                    }
                    channelArray.add(chObj);
                }
            }
            // create channels array for guideData var
            guideData.channels = new GuideData.Channel[channelArray.size()];
            // populate channel array for guideData var
            for (int i = 0; i < channelArray.size(); i++) {
                guideData.channels[i] = channelArray.get(i);
            }
        } catch (JSONException ex) {

        }
        // Returned even after a JSONException, so the result is non-null whenever the method
        // returns.
        return guideData;
    }
    
	public static JSONObject channelToJson(GuideData.Channel ch) {
		// Uses the keys major, minor, name and ptc, which channelFromJson reads back. The guide
		// cache uses maj and min instead, so the two formats are not interchangeable. Put errors
		// are swallowed and the partly filled object is returned.
		JSONObject json = new JSONObject();
		try {
			json.put("major", ch.major);
			json.put("minor", ch.minor);
			json.put("name", ch.name);
			json.put("ptc", ch.physicalChannel);
		} catch (Exception ex) {
		}

		return (json);
	}
	
    // convert json object to GuideData.Channel object
	public static GuideData.Channel channelFromJson(JSONObject json) {
		// The channel is created before any key is read. A missing key therefore returns it with
		// that field and every later one still null.
		GuideData.Channel channel = null;
		try {
			channel = new GuideData.Channel();
			channel.major = json.getString("major");
			channel.minor = json.getString("minor");
			channel.name = json.getString("name");
			channel.physicalChannel = json.getString("ptc");
		} catch (Exception ex) {
		}

		return (channel);
	}

    // true if all values of channels are the same
    public static boolean isSameChannel(GuideData.Channel ch1, GuideData.Channel ch2) {
        // A null on either side gives false. The physical channel is not compared, so the same
        // major, minor and name on another ptc counts as the same channel. parseGuide relies on
        // this test to drop ignored channels.
        if(ch1 != null && ch2 != null){
            if (ch1.major.equals(ch2.major) && ch1.minor.equals(ch2.minor) && ch1.name.equals(ch2.name)) {
                return true;
            }
        }
        return false;
    }
    
    // true when the input is a TV channel with the same major and minor as the channel
    public static boolean matchesInput(GuideData.Channel channel, GuideData.InputSource input) {
        // Only inputs of type 0 can match, and any null major or minor gives false instead of an
        // exception. Unlike isSameChannel, the name is not compared.
        return (input.type == 0
                && input.major != null
                && input.minor != null
                && channel.major != null
                && channel.minor != null
                && input.major.equals(channel.major)
                && input.minor.equals(channel.minor));
    }

    // returns resource icon id for input panel based on int passed into function
    // ex if 31 is passed in R.drawable.source_hdmi is returned
    public static int sourceIcon(int type) {
        // Values come in runs of four that share an icon, and 23 to 26 get the same icon as 15 to
        // 18. Any value outside 15 to 42, including 0, falls to the default TV icon.
        switch (type) {
            case 15:
            case 16:
            case 17:
            case 18:
                return R.drawable.source_av_composite;
            case 19:
            case 20:
            case 21:
            case 22:
                return R.drawable.source_svideo;
            case 27:
            case 28:
            case 29:
            case 30:
                return R.drawable.source_pc;
            case 23:
            case 24:
            case 25:
            case 26:
                return R.drawable.source_av_composite;
            case 31:
            case 32:
            case 33:
            case 34:
                return R.drawable.source_hdmi;
            case 39:
            case 40:
            case 41:
            case 42:
                return R.drawable.source_dvi;
            case 35:
            case 36:
            case 37:
            case 38:
                return R.drawable.source_scart;
            default:
                return R.drawable.source_tv;
        }
    }

    /**
     * Maps an input's value to its colour group (ThumbnailCache.paletteFor).
     */
    public static byte sourceColorGroup(int valueName) {
        byte type;
        // Uses the same runs of four as sourceIcon but gives each run its own group, including 23
        // to 26. 0 has a group of its own (9), separate from the default 12 used for every other
        // unlisted value.
        switch (valueName) {

        	case 0:
        		type = 9;
        		break;

        	case 15:
        	case 16:
        	case 17:
        	case 18:
        		type = 14;
        		break;
        		
        	case 19:
        	case 20:
        	case 21:
        	case 22:
        		type = 5;
        		break;
        		
        	case 23:
        	case 24:
        	case 25:
        	case 26:
        		type = 1;
        		break;
        		
        	case 27:
        	case 28:
        	case 29:
        	case 30:
        		type = 11;
        		break;
        		
        	case 31:
        	case 32:
        	case 33:
        	case 34:
        		type = 17;
        		break;

    	   	case 35:
    	   	case 36:
    	   	case 37:
    	   	case 38:
    	   		type = 0;
    	   		break;
    	   		
    	   	case 39:
    	   	case 40:
    	   	case 41:
    	   	case 42:
    	   		type = 2;
    	   		break;
    	   		
        	default:
        		type = 12;
        }
        return type;
    }
}
