/*
 * Reads a weather response as JSON with Gson's streaming JsonReader and fills one Forecast created
 * in the constructor for a given location. parse walks the top-level object, sending "observation"
 * to parseObservation and "forecast" to parseForecast; each method descends one nesting level,
 * reads known keys as strings into setters and skips the rest. Day and hour entries are collected
 * in the days and hours fields, which parseForecast sets to fresh lists just before the nested
 * parsers append to them, then hands to the Forecast. Each parse method expects the reader at the
 * start of its object or array and leaves it just past the end.
 */
package com.mg.magicalweather.model;

import android.annotation.SuppressLint;

import com.google.gson.stream.JsonReader;
import com.mg.magicalweather.model.Forecast.Obs;
import com.mg.magicalweather.model.Forecast.WeatherDay;
import com.mg.magicalweather.model.Forecast.WeatherHour;
import com.mg.magicalweather.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The Class ForecastJsonParser parses observation and forecast data from a JSON stream.
 */
@SuppressLint("NewApi")
public class ForecastJsonParser {

	/**
	 * The single result object; parse returns it even after a read failure, holding whatever was
	 * filled before the error.
	 */
	private Forecast fc;
	/**
	 * Date formats from the WeatherHour and WeatherDay factories; sdf is handed to every
	 * WeatherDay built in parseDay.
	 */
	private SimpleDateFormat sdf, df, dfl;
	/**
	 * Zone for the sunrise and sunset calendars, whose values are read as seconds since the epoch.
	 */
	private static final TimeZone utc = TimeZone.getTimeZone("GMT");
	/**
	 * Target lists for parseDay and parseHour; they stay null until parseForecast meets a "days",
	 * "day" or "hours" key, and entries are appended only while the list is non-null.
	 */
	private List<WeatherDay> days;
	private List<WeatherHour> hours;
    /**
     * Taken once at construction; the same Calendar instance is passed to every WeatherDay of this
     * parser.
     */
    private Calendar aDate;

    /**
     * Instantiates a new forecast parser.
     * this sets up the parsers for the conversion of date/time strings
     */
	public ForecastJsonParser (WeatherLocation l, Object data){
		// The Forecast exists from the start so parse has a result to return whatever the stream
		// holds.
		fc = new Forecast(l, data);
		aDate = Calendar.getInstance();
		df = WeatherHour.DateFormatFactory();
		dfl = WeatherHour.DateLongFormatFactory();
		sdf = WeatherDay.DayFormatFactory();
	}

	/**
	 * Returns the Forecast as Object; I/O and state errors end reading early but never keep it
	 * from being returned, and closing the JsonReader in finally also closes the wrapped reader
	 * and stream.
	 */
	public Object parse(InputStream in) {
		JsonReader reader = null;
		try {
			reader = new JsonReader(new BufferedReader(new InputStreamReader(
					in, "UTF-8")));
			// Lenient mode relaxes Gson's syntax checks so slightly malformed JSON still parses.
			reader.setLenient(true);
			reader.beginObject();
        	while (reader.hasNext()) {
            	// A value of an unexpected type under one top-level key raises
            	// IllegalStateException; it is logged and the value skipped so later keys can
            	// still be read.
            	try{
            		String name = reader.nextName();
            		if (name.equals("observation")) {
                		parseObservation(reader);
            		} else if (name.equals("forecast")) {
                		parseForecast(reader);
            		} else
            			reader.skipValue();
            	}catch (IllegalStateException e) {
            		Log.e("ForecastJsonParser", e + " in parse(InputStream): can not parse element -> take next if available");
            		reader.skipValue();
             	}
        	}
        	reader.endObject();
        }catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}catch (IOException e1) {
		} catch (IllegalStateException e) {
		}finally {
			if (reader != null)
				try {
					reader.close();
				} catch (IOException e) {
				}
		}
		return fc;
	}
	
	         
	/**
	 * Fills the Forecast's existing Obs in place: "obse" holds the measurements, "stationId" and
	 * "expires" are copied as strings, other keys are skipped.
	 */
	void parseObservation (JsonReader reader) throws IOException{
		reader.beginObject();
		Obs o = fc.getObs();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("obse")) {
            	parseObse(reader, o);
            }else if (name.equals("stationId")) {
            	o.setStationId(reader.nextString());
            }else if (name.equals("expires")) {
            	o.setExpires(reader.nextString());
            }else
            	reader.skipValue();
        }
		reader.endObject();
	}
	
	/**
	 * Expects a shape like {"obs": [{...}, {...}]}, passing each array element to parseObs with
	 * the same Obs.
	 */
	void parseObse (JsonReader reader, Obs o) throws IOException{
		reader.beginObject();
		// Keys other than "obs" are skipped; its array entries all write into the same Obs, so
		// later entries overwrite earlier values.
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("obs")) {
            	reader.beginArray();
            	while (reader.hasNext()) {
            		parseObs(reader, o);
            	}
                reader.endArray();
            } else
            	reader.skipValue();
        }
        reader.endObject();
	}
	
	/**
	 * Every value is read with nextString, which in Gson also accepts JSON numbers and returns
	 * their text, so "tt": 12.5 arrives as "12.5"; a JSON null or boolean throws
	 * IllegalStateException, which parse catches. "ffg" and "ffmax" both go to setFfmax, so when
	 * both appear the later one is set last.
	 */
	void parseObs (JsonReader reader, Obs o) throws IOException{
		reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("dtg")) {
            	o.setDate(reader.nextString());
            }else if (name.equals("tt")) {
            	o.setTt(reader.nextString());
            }else if (name.equals("td")) {
            	o.setTd(reader.nextString());
            }else if (name.equals("dd")) {
            	o.setDd(reader.nextString());
            }else if (name.equals("ff")) {
            	o.setFf(reader.nextString());
            }else if (name.equals("ffg") || name.equals("ffmax")) {
            	o.setFfmax(reader.nextString());
            }else if (name.equals("rrr")) {
            	o.setRrr(reader.nextString());
            }else if (name.equals("rrrh")) {
            	o.setRrrh(reader.nextString());
            }else if (name.equals("n")) {
            	o.setN(reader.nextString());
            }else if (name.equals("ww")) {
            	o.setWw(reader.nextString());
            }else if (name.equals("symbol")) {
            	o.setSymbol(reader.nextString());
            }else if (name.equals("ppp")) {
            	o.setPpp(reader.nextString());
            }else
            	reader.skipValue();
        }
		reader.endObject();
	}
	
	/**
	 * Days come in two shapes, wrapped as "days": {"day": [...]} or direct as "day": [...]; each
	 * starts a new list, so if both keys appear the one read last replaces the other on the
	 * Forecast. Hours come as "hours": {"hour": [...]}, while intervals are read through with
	 * nothing stored.
	 */
	void parseForecast (JsonReader reader) throws IOException{
		try {
			reader.beginObject();
        	while (reader.hasNext()) {
            	String name = reader.nextName();
            	if (name.equals("days")) {
            		// The list must exist before parseDays runs, because parseDay appends to this
            		// field and drops its entry when the field is null.
            		days = new ArrayList<WeatherDay>(16);
                	parseDays(reader);
                	fc.setDays(days);
            	} else if (name.equals("day")) {
            		days = new ArrayList<WeatherDay>(16);
					reader.beginArray();
            		while (reader.hasNext()) {
                		parseDay(reader);
            		}
            		reader.endArray();
                	if (fc != null)
                		fc.setDays(days);
            	} else if (name.equals("hours")) {
            		hours = new ArrayList<WeatherHour>(24);
                	parseHours(reader);
                	if (fc != null)
                		fc.setHours(hours);
            	} else if (name.equals("intervals")) {
                	parseIntervals(reader);
                } else if (name.equals("stationId")) {
                	reader.skipValue();
            	} else
            		reader.skipValue();
        	}
            reader.endObject();
        }catch (IllegalStateException e) {
    		Log.e("ForecastJsonParser", e + " in parseForecast(JsonReader): can not parse Forcast section");
     	}
	}

	/**
	 * Unwraps the "days" object: only its "day" array is read, one WeatherDay per element.
	 */
	void parseDays(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
        	String name = reader.nextName();
        	if (name.equals("day")) {
            	reader.beginArray();
            	while (reader.hasNext()) {
                	parseDay(reader);
            	}
            	reader.endArray();
        	} else
                reader.skipValue();
            
        }
        reader.endObject();
    }
    
	/**
	 * Builds one WeatherDay and appends it to days. Keys are dispatched on their first character
	 * so each is compared only with the few names sharing that letter; e.g. "ffg_n" reaches case
	 * 'f' and setFfmaxNight, while an unknown "zz" hits default and is skipped.
	 */
	void parseDay(JsonReader reader) throws IOException {
        reader.beginObject();
        WeatherDay day = new WeatherDay(aDate, sdf);
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name != null && !name.isEmpty()) {
            	switch (name.charAt(0)) {
            	case 'd':	// dtg, dd, dd_n
            		if (name.equals("dtg")) {
                		day.setDatestring(reader.nextString());
                	}else if (name.equals("dd")) {
                		day.setDd(reader.nextString());
                	}else if (name.equals("dd_n")) {
                		day.setDdNight(reader.nextString());
                	}else
                		reader.skipValue();
            		break;
            		
            	case 's':	// sun, sunrise, sunset, symbol, symbol_n
            		if (name.equals("symbol")) {
            			day.setSymbol(reader.nextString());
            		}else if (name.equals("symbol_n")) {
                		day.setSymbolNight(reader.nextString());
                	}else if (name.equals("sun")) {
                		day.setSun(reader.nextString());
                	}else if (name.equals("sunrise")) {
                		// Sunrise and sunset are epoch seconds turned into GMT calendars; a
                		// non-numeric value yields the current time instead.
                		day.setSunrise(secondsToCalendar(utc, reader.nextString()));
                	}else if (name.equals("sunset")) {
                		day.setSunset(secondsToCalendar(utc, reader.nextString()));
                	}else
                		reader.skipValue();
            		break;
            		
            	case 'r':	// rrr, rrr_n
            		if (name.equals("rrr_n")) {
                		day.setRrrNight(reader.nextString());
                	}else if (name.equals("rrr")) {
                		day.setRrr(reader.nextString());
                	}else
                		reader.skipValue();
            		break;
            		
            	case 'p':	// prrr, prrr_n
            		if (name.equals("prrr_n")) {
                		day.setPrrrNight(reader.nextString());
                	}else if (name.equals("prrr")) {
                		day.setPrrr(reader.nextString());
                	}else
                		reader.skipValue();
            		break;
            		
            	case 'n':	// n, n_n
            		if (name.equals("n_n")) {
            			day.setNNight(reader.nextString());
            		} else if (name.equals("n")) {
                		day.setN(reader.nextString());
                	}else
                		reader.skipValue();
            		break;
            		
            	case 'w':	// ww, ww_n
            		if (name.equals("ww_n")) {
            			day.setWwNight(reader.nextString());
            		} else if (name.equals("ww")) {
                		day.setWw(reader.nextString());
                	}else
                		reader.skipValue();
            		break;
            		
            	case 't':	// tx, tn, timezone
            		if (name.equals("tx")) {
            			day.setTx(reader.nextString());
            		} else if (name.equals("tn")) {
                		day.setTn(reader.nextString());
                	}else if (name.equals("timezone")) {
                		day.setTimezone(reader.nextString());
                	}else
                		reader.skipValue();
            		break;
            		
            	case 'f':	// ff, ffg, ffmax, ff_n, ffg_n
            		if (name.equals("ff")) {
                		day.setFf(reader.nextString());
                	}else if (name.equals("ffg")) {
                		day.setFfmax(reader.nextString());
                	}else if (name.equals("ffmax")) {
                		day.setFfmax(reader.nextString());
                	}else if (name.equals("ff_n")) {
                		day.setFfNight(reader.nextString());
                	}else if (name.equals("ffg_n")) {
                		day.setFfmaxNight(reader.nextString());
                	}else
                		reader.skipValue();
            		break;
            		
            	case 'u':	// uvi, uvic
            		if (name.equals("uvi")) {
                		day.setUvi(reader.nextString());
                	}else if (name.equals("uvic")) {
                		day.setUvic(reader.nextString());
                	}else
                		reader.skipValue();
            		break;
            		
            	default:
            		reader.skipValue();
            	}
            }
        }
        // The day is appended once all its keys are read, so days keeps the order of the JSON
        // array.
        if (days != null)
        	days.add(day);
        reader.endObject();
    }
    

    /**
     * Unwraps the "hours" object: only its "hour" array is read, one WeatherHour per element.
     */
    void parseHours(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
        	String name = reader.nextName();
        	if (name.equals("hour")) {
            	reader.beginArray();
            	while (reader.hasNext()) {
                	parseHour(reader);
            	}
            	reader.endArray();
        	} else
                reader.skipValue();
            
        }
        reader.endObject();
    }
    
	/**
	 * Builds one WeatherHour the same way as parseDay, switching on the key's first character, and
	 * appends it to hours. The time can come from "dtg" or from a key starting with "ti"; both
	 * call setTime.
	 */
	void parseHour(JsonReader reader) throws IOException {
		WeatherHour hour;
        reader.beginObject();
        hour = new WeatherHour();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name != null && name.length() > 0) {
            	switch (name.charAt(0)) {
            	case 'i':	// interval
            		if (name.equals("interval")) {
            			hour.setInterval(reader.nextString());
            		} else
            			reader.skipValue();
            		break;
            		
            	case 'd':	// dtg, dd
            		if (name.equals("dtg")) {
            			hour.setTime(reader.nextString());
            		} else if (name.equals("dd")) {
                		hour.setDd(reader.nextString());
            		} else
            			reader.skipValue();
            		break;
            		
            	case 'f':	// ff, ffg
            		if (name.equals("ff")) {
            			hour.setFf(reader.nextString());
            		} else if (name.equals("ffg")) {
                		hour.setFfmax(reader.nextString());
            		} else
            			reader.skipValue();
            		break;
            		
            	case 'r':	// rrr
            		if (name.equals("rrr")) {
            			hour.setRrr(reader.nextString());
            		} else
            			reader.skipValue();
            		break;
            		
            	case 'n':	// n
            		if (name.equals("n")) {
            			hour.setN(reader.nextString());
            		} else
            			reader.skipValue();
            		break;
            		
            	// Only the second character is tested: names starting "td" go to setTd, "tt" to
            	// setTt and "ti" to setTime, so "time" sets the time while "tx" or a bare "t" is
            	// skipped.
            	case 't':	// td, tt, and names starting with "ti" as time
            		if (name.length() > 1) {
            			switch (name.charAt(1)) {
            			case 'd':
                			hour.setTd(reader.nextString());
                			break;
            			case 't':
            				hour.setTt(reader.nextString());
            				break;
            			case 'i':
            				hour.setTime(reader.nextString());
            				break;
            			default:
            				reader.skipValue();
            			}
            		} else
            			reader.skipValue();
            		break;
            		
            	case 'w':	// ww
            		if (name.equals("ww")) {
            			hour.setWw(reader.nextString());
            		} else
            			reader.skipValue();
            		break;

            	case 's':	// symbol, sun
            		if (name.equals("symbol")) {
            			hour.setSymbol(reader.nextString());
            		} else if (name.equals("sun")) {
            			hour.setSun(reader.nextString());
            		} else
            			reader.skipValue();
            		break;

            	case 'p':	// prrr, ppp
            		if (name.equals("prrr")) {
            			hour.setPrrr(reader.nextString());
            		} else if (name.equals("ppp")) {
            			hour.setPpp(reader.nextString());
            		} else
            			reader.skipValue();
            		break;
            		
            	default:
            		reader.skipValue();

            	}
            }
        }
        if (hours != null)
        	hours.add(hour);
        reader.endObject();
    }
    
    
    /**
     * Walks the "intervals" object and its "interval" array so the reader moves past them;
     * parseInterval discards each entry.
     */
    void parseIntervals(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
        	String name = reader.nextName();
        	if (name.equals("interval")) {
            	reader.beginArray();
            	while (reader.hasNext()) {
                	parseInterval(reader);
            	}
            	reader.endArray();
        	} else
                reader.skipValue();
            
        }
        reader.endObject();
    }
    
	/**
	 * Consumes every name and value of one interval object, leaving the reader after its closing
	 * brace.
	 */
	void parseInterval(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            reader.nextName();
            reader.skipValue();
        }
        reader.endObject();
    }
    
    /**
     * Turns a string of seconds since the epoch into a Calendar instance.
     * 
     * @param tz the time zone of the resulting calendar
     * @param fromString the seconds string
     * @return the Calendar instance, set to now if the string is no number
     */
    static Calendar secondsToCalendar(TimeZone tz, String fromString) {
    	// Calendar.getInstance(tz) starts at the current time in tz, which is what comes back when
    	// the string cannot be parsed.
    	Calendar cal = Calendar.getInstance(tz);
    	try {
    		// A null or non-numeric string throws NumberFormatException and leaves cal unchanged;
    		// otherwise seconds are scaled to milliseconds, e.g. "90" becomes 90000 ms after the
    		// epoch.
    		long stamp = Long.parseLong(fromString);
    		stamp = stamp * 1000;
            cal.setTimeInMillis(stamp);
    	}catch (NumberFormatException nfe) {
    	}
    	return cal;
    }

}
