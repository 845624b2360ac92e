package com.mg.magicalweather.model;

import com.mg.magicalweather.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class Forecast {

  /**
   * Marker for a missing value; the Obs fields start at it so the getters can tell that no
   * observation was set.
   */
  public static int INVALID_VALUE = -9999;
  private static final TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");
  private WeatherLocation loc;
  private Info info = new Info();
  private Obs obs = new Obs();
  private List<Mos> mos = new ArrayList<Mos>();
  private List<WeatherHour> hours = new ArrayList<WeatherHour>();
  private final Object userData;

  public Forecast(WeatherLocation loc, Object userData) {
    this.loc = loc;
    this.userData = userData;
  }

  public Object getUserData() {
    return userData;
  }

  public WeatherLocation getLocation() {
    return loc;
  }

  /**
   * Object to store additional information for the forecast.
   */
  public Info getInfo() {
    return info;
  }

  /**
   * Latest official measurements
   */
  public Obs getObs() {
    return obs;
  }

  /**
   * Total cloud cover now
   */
  public int getNe() {
    // Prefers the observation, then falls back to today's daily value, otherwise INVALID_VALUE.
    int ne;
    if (obs.ne != INVALID_VALUE)
      ne = obs.ne;
    else {
      Mos m = getCurrentDay();
      if (m != null && m.ne12 != INVALID_VALUE)
        ne = m.ne12;
      else
        ne = INVALID_VALUE;
    }
    return ne;
  }

  /**
   * Weather condition now
   */
  public int getWw() {
    // Same fallback order as getNe: observation, then today's daily value.
    int ww;
    if (obs.ww != INVALID_VALUE)
      ww = obs.ww;
    else {
      Mos m = getCurrentDay();
      if (m != null && m.ww12 != INVALID_VALUE)
        ww = m.ww12;
      else
        ww = INVALID_VALUE;
    }
    return ww;
  }

  /**
   * Get the forecast of the current day
   */
  public Mos getCurrentDay() {
    return getDayAt(Calendar.getInstance());
  }

  /**
   * Get the forecast of a specific calendar
   * 
   * @param cal
   * @return forecast for this date or null
   */
  public Mos getDayAt(Calendar cal) {
    // Returns the first day whose year and day of year match, each read in that calendar's own
    // time zone.
    Mos day;

    for (Iterator<Mos> iterator = mos.iterator(); iterator.hasNext();) {
      day = iterator.next();
      if (isTheSameDay(cal, day.datetime))
        return day;
    }
    return null;
  }

  /**
   * Get the forecast of the current hour
   */
  public WeatherHour getCurrentHour() {
    Calendar c = Calendar.getInstance();
    WeatherHour hr;
    for (Iterator<WeatherHour> iterator = hours.iterator(); iterator.hasNext();) {
      hr = iterator.next();
      if (hr.isIn(c))
        return hr;
    }
    return null;
  }

  /**
   * 
   * @return List of upcoming forecasts for next days
   */
  public List<Mos> getDays() {
    return mos;
  }

  public static boolean isTheSameDay(Calendar cal1, Calendar cal2) {
    // Compares fields in each calendar's own time zone, so two calendars in different zones can
    // give different days for the same instant.
    return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
  }

  /**
   * 
   * @return Upcoming forecastes in the coming hours
   */
  public List<WeatherHour> getHours() {
    return hours;
  }

  /**
   * Official weather values
   */
  public static class Obs {
    public String expires;
    public Calendar date;
    public Calendar time;
    public String ddrose;
    public String stationId;

    public int ne = INVALID_VALUE;
    public int ww = INVALID_VALUE;

    public float tt = INVALID_VALUE;
    public float ppp = INVALID_VALUE;
    public float windchill = INVALID_VALUE;
    public float rrr1 = INVALID_VALUE;
    public float rh = INVALID_VALUE;
    public float ff = INVALID_VALUE;
    public int sun1 = INVALID_VALUE;

    public void setDate(String from) {
      // date and time point to the same Calendar, so changing one changes the other. The validity
      // checks test date for null but then read time.
      date = time = str2Cal(from);
    }

    public void setTt(String valueStr) {
      tt = string2Float(valueStr);
    }

    public void setTd(String valueStr) {
    }

    public void setStationId(String valueStr) {
      stationId = valueStr;
    }

    public void setExpires(String valueStr) {
      expires = valueStr;
    }

    public void setDd(String valueStr) {
      ddrose = valueStr;
    }

    public void setFf(String nextString) {
      ff = string2Float(nextString);
    }

    public void setFfmax(String nextString) {
    }

    public void setRrr(String nextString) {
      rrr1 = string2Float(nextString);
    }

    public void setRrrh(String nextString) {
      rh = string2Float(nextString);
    }

    public void setN(String nextString) {
      ne = string2Int(nextString);
    }

    public void setWw(String nextString) {
      ww = string2Int(nextString);
    }

    public void setSymbol(String nextString) {
    }

    public void setPpp(String nextString) {
      ppp = string2Float(nextString);
    }
  }

  public static class Info {
    public String cityname;
  }

  /**
   * Upcoming hour
   */
  public static class WeatherHour{
    public Calendar time;
    public float tt;
    public float td;
    public int ne;
    public int ww;
    public int prr1;

    /**
     * @return true, if the given calendar lies within the hour starting at this time
     */
    public boolean isIn(Calendar from) {
      // Moves the shared time field forward by an hour and back again; every return after this
      // shift must undo it. Both ends are inclusive: from equal to time or to time plus one hour
      // counts as inside.
      if (time.after(from))
        return false;
      time.add(Calendar.HOUR, 1);
      if (time.before(from)) {
        time.add(Calendar.HOUR, -1);
        return false;
      }
      time.add(Calendar.HOUR, -1);
      return true;
    }

    public void setTime(String hourstr) {
      time = str2Cal(hourstr);
    }

    public static SimpleDateFormat DateFormatFactory() {
      return new SimpleDateFormat("HH:mm");
    }

    public static SimpleDateFormat DateLongFormatFactory() {
      return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    }

    public void setTt(String from) {
      tt = string2Float(from);
    }

    public void setTd(String from) {
      td = string2Float(from);
    }

    public void setN(String from) {
      ne = string2Int(from);
    }

    public void setWw(String from) {
      ww = string2Int(from);
    }

    public void setFf(String nextString) {
    }

    public void setFfmax(String nextString) {
    }

    public void setPrrr(String nextString) {
      prr1 = string2Int(nextString);
    }

    public void setSymbol(String nextString) {
    }

    public void setInterval(String nextString) {
    }

    public void setSun(String nextString) {
    }

    public void setPpp(String nextString) {
    }

    public void setRrr(String nextString) {
    }

    public void setDd(String nextString) {
    }
  }

  /**
   * Information for each day
   */
  public static class Mos {
    public Calendar datetime;
    public Calendar sunrise, sunset;

    public int uvindex;
    /** Percipation forcast */
    public int prr12;
    /** most frequent cloudiness */
    public int ne12;
    /** most frequent weather */
    public int ww12;
    public float tx;
    public float tn;
    public float sun24;

    /**
     * 
     * @param test
     *          Test, if it is the sunlit part of the day
     * @param loc
     *          WeatherLocation of the wather station, used to get a good approximation of short light & night
     * @return true, if its day at this time
     */
    public boolean isDayLight(Calendar test, WeatherLocation loc) {
      boolean result = false;
      if (sunrise != null && sunset != null) {
        // Strict comparisons: exactly at sunrise or sunset counts as night.
        if (sunrise.before(test) && sunset.after(test))
          result = true;
      }
      else {
        // Without both sun times, a null location counts as daylight.
        if (loc == null || SunCalculations.isDayLightAtDate(test, loc.getLon(), loc.getLat()))
          result = true;
      }
      return result;
    }
  }

  public static class WeatherDay extends Forecast.Mos {

    public WeatherDay(Calendar c, SimpleDateFormat sdf) {
      this.datetime = c;
    }

    public static SimpleDateFormat DayFormatFactory() {
      return new SimpleDateFormat("E");
    }

    public void setTn(String val) {
      tn = string2Float(val);
    }

    public void setTx(String val) {
      tx = string2Float(val);
    }

    public void setDatestring(String str) {
      datetime = string2Date(str);
    }

    public void setDd(String nextString) {
    }

    public void setDdNight(String nextString) {
    }

    public void setTimezone(String nextString) {
    }

    public void setSymbol(String nextString) {
    }

    public void setSun(String nextString) {
      sun24 = string2Float(nextString);
    }

    public void setSymbolNight(String nextString) {
    }

    public void setSunrise(Calendar time) {
      sunrise = time;
    }

    public void setSunset(Calendar time) {
      sunset = time;

    }

    public void setWwNight(String nextString) {
    }

    public void setNNight(String nextString) {
    }

    public void setN(String nextString) {
      ne12 = string2Int(nextString);
    }

    public void setWw(String nextString) {
      ww12 = string2Int(nextString);
    }

    public void setRrrNight(String nextString) {
    }

    public void setRrr(String nextString) {
    }

    public void setPrrrNight(String nextString) {
    }

    public void setPrrr(String nextString) {
      prr12 = string2Int(nextString);
    }

    public void setFf(String nextString) {
    }

    public void setFfmax(String nextString) {
    }

    public void setFfNight(String nextString) {
    }

    public void setFfmaxNight(String nextString) {
    }

    public void setUvi(String nextString) {
      uvindex = string2Int(nextString);
    }

    /**
     * Writes the same field as setUvi; whichever is called last wins.
     */
    public void setUvic(String nextString) {
      uvindex = string2Int(nextString);
    }

  }

  /**
   * Copies the entries into the existing list, which getDays returns directly.
   */
  public void setDays(List<WeatherDay> days) {
    mos.clear();
    for (WeatherDay weatherDay : days) {
      mos.add(weatherDay);
    }
  }

  public void setHours(List<WeatherHour> hourList) {
    // Keeps the caller's list itself, so later changes to that list show up here.
    hours = hourList;
  }

  /**
   * Any unparseable text, including null, becomes INVALID_VALUE.
   */
  public static int string2Int(String from) {
    int result;
    try {
      result = Integer.parseInt(from);
    }
    catch (NumberFormatException e) {
      result = Forecast.INVALID_VALUE;
    }
    return result;
  }

  /**
   * Unparseable text becomes -9999f; Float.parseFloat throws NullPointerException on null, which
   * is not caught here.
   */
  public static float string2Float(String from) {
    float result;
    try {
      result = Float.parseFloat(from);
    }
    catch (NumberFormatException e) {
      result = Forecast.INVALID_VALUE;
    }
    return result;
  }

  /**
   * Convert a datestring in format 2010-12-21T00:00 to our date numbers
   * 
   * @param datestring
   *          yyyy-mm-dd
   * 
   */
  public static Calendar string2Date(String datestring) {
    Calendar date;

    // Only strings containing a 'T' or 't' try the date-time form; all others, and any that
    // fail it, go to the date-only parse below.
    if (datestring.indexOf('T') != -1 || datestring.indexOf('t') != -1) {
      // try to parse a date time value
      try {
        return String2DateTime(datestring, gmtTimeZone);
      }
      catch (ParseException e) {
        // Not a dateTime hour value, try the short value below
      }
    }
    // This path is not wrapped: a string shorter than 10 characters or with bad digits throws a
    // runtime exception to the caller.
    date = Calendar.getInstance();
    date.setTimeZone(gmtTimeZone);
    date.set(Calendar.YEAR, Integer.parseInt(datestring.substring(0, 4)));
    date.set(Calendar.DAY_OF_YEAR, 0);
    int month = Integer.parseInt(datestring.substring(5, 7));
    // Converts the 1-based month to Calendar's 0-based month; a month of 0 stays January.
    if (month > 0)
      month--;
    date.set(Calendar.MONTH, month);
    int day = Integer.parseInt(datestring.substring(8, 10));
    date.set(Calendar.DAY_OF_MONTH, day);
    date.clear(Calendar.MILLISECOND);
    date.clear(Calendar.HOUR);
    date.clear(Calendar.HOUR_OF_DAY);
    date.clear(Calendar.MINUTE);
    date.clear(Calendar.SECOND);
    return date;
  }

  /**
   * Convert a datestring in format 2010-12-21T00:00 to our date numbers
   * 
   * @param datestring
   *          yyyy-mm-dd
   */
  static Calendar String2DateTime(String datestring, TimeZone tz) throws ParseException {
    Calendar date = Calendar.getInstance();
    try {
      date.setTimeZone(tz);
      date.set(Calendar.YEAR, Integer.parseInt(datestring.substring(0, 4)));
      date.set(Calendar.DAY_OF_YEAR, 0);
      int month = Integer.parseInt(datestring.substring(5, 7));
      if (month > 0)
        month--;
      date.set(Calendar.MONTH, month);
      int day = Integer.parseInt(datestring.substring(8, 10));
      date.set(Calendar.DAY_OF_MONTH, day);
      date.clear(Calendar.MILLISECOND);
      // Length decides which parts are read. "2010-12-21T06" (13 characters) sets the hour and
      // clears the minute; "2010-12-21T06:30" (16) and longer strings also set the minute.
      if (datestring.length() >= 13) {
        int hour = Integer.parseInt(datestring.substring(11, 13));
        date.set(Calendar.HOUR_OF_DAY, hour);
        if (datestring.length() >= 16) {
          int minute = Integer.parseInt(datestring.substring(14, 16));
          date.set(Calendar.MINUTE, minute);
          date.clear(Calendar.SECOND);
        }
        else {
          date.clear(Calendar.MINUTE);
          date.clear(Calendar.SECOND);
        }
      }
      else {
        date.clear(Calendar.HOUR);
        date.clear(Calendar.HOUR_OF_DAY);
        date.clear(Calendar.MINUTE);
        date.clear(Calendar.SECOND);
      }
      return date;
    }
    catch (Exception e) {
      // Any failure, including bad digits or a short string, comes out as a ParseException with
      // offset -1.
      throw new ParseException(e.getMessage(), -1);
    }
  }

  /**
   * Convert a string (in RFC3339 format) to a calendar including the 'hour' information
   * 
   * @param str
   */
  private static Calendar str2Cal(String str) {
    // Fields are read at fixed offsets, for example "2010-12-21T06:30:00+01:00", with the zone
    // offset taken from characters 19 to 25 as "GMT+01:00". A null string returns the current time.
    Calendar cal = Calendar.getInstance();
    if (str != null && cal != null) {
      cal.setTimeZone(TimeZone.getTimeZone("GMT"));
      cal.set(Calendar.YEAR, Integer.parseInt(str.substring(0, 4)));
      int month = Integer.parseInt(str.substring(5, 7));
      if (month > 0)
        month--;
      cal.set(Calendar.MONTH, month);
      cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(str.substring(8, 10)));
      cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(str.substring(11, 13)));
      cal.set(Calendar.MINUTE, Integer.parseInt(str.substring(14, 16)));
      cal.set(Calendar.SECOND, Integer.parseInt(str.substring(17, 19)));
      cal.setTimeZone(TimeZone.getTimeZone("GMT" + str.substring(19, 25)));
    }
    return cal;
  }

  /**
   * Test, if the forecast Present chronologically beyond a set limit that there would have been a refresh already. If
   * so, the content is outdated
   * 
   * @return true, if the context is up to date
   */
  public boolean validContent(Calendar testDate) {
    // Needs at least one day, one hour and an observation date; obs.date is set only through
    // setDate, which also sets obs.time.
    if (mos == null || mos.size() == 0 || hours == null || hours.size() == 0 || obs == null || obs.date == null)
      return false;

    // Shifts the caller's calendar in place. Example: testDate 12:00 gives a limit of 10:50, so an
    // observation at 10:45 is outdated and one at 10:50 is not.
    testDate.add(Calendar.MINUTE, -70);

    if (obs.time.before(testDate)) {
      Log.v("Forecast", "validContext out-of-date update date " + obs.date.getTime().toString());
      return false;
    }
    return true;
  }

  public boolean validObsContent(Calendar testDate) {
    if (obs == null || obs.date == null)
      return false;

    // Shifts the caller's calendar in place, as in validContent; observations more than 70 minutes
    // older than testDate fail.
    testDate.add(Calendar.MINUTE, -70);

    if (obs.time.before(testDate)) {
      Log.v("Forecast", "validContext out-of-date update date " + obs.date.getTime().toString());
      return false;
    }
    return true;
  }
}
