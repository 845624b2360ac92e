package com.mg.magicalweather.util;

import com.mg.magicalweather.model.Forecast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Unit conversions and display formatting. Forecast.INVALID_VALUE (-9999) marks a missing value
 * throughout.
 */
public class Converter {
	
	/**
	 * The English locale keeps separators fixed whatever the device locale is.
	 */
	private static NumberFormat completedValueFormatter = NumberFormat.getNumberInstance(Locale.ENGLISH);

	
	public static float getTemp(float deg, int unit) {
		// A missing value (-9999) or NaN yields NaN. Unknown units fall through to Celsius.
		if ((int)deg == Forecast.INVALID_VALUE || Float.isNaN(deg)) {
			return Float.NaN;
		}

		switch (unit) {
			default:
			case 0: //celcius
			break;
				
		    case 1: //fahrenheit
		    	// For example, 20 with unit 1 gives 9*20/5+32 = 68.
		    	deg = (9*deg)/5 +32;
		    break;
		}
		return deg;
	}
	
	public static float getPressure(float pressure, int unit) {
		// A missing value or NaN yields NaN. Unknown units keep mbar. For example, 1013 with unit
		// 2 gives 759.75.
		if ((int)pressure == Forecast.INVALID_VALUE || Float.isNaN(pressure)) {
			return Float.NaN;
		}
		switch (unit) {
			case 0:
			default: //mbar
			break;
				
			case 1: //in Hg
		    	pressure *= 0.02953f;
			break;
			
			case 2: //mmHg
				pressure *= 0.75f;
			break;
		}
		return pressure;
	}
	
	
	
    
    /**
     * Converts a wind speed in knots to the given unit:
     * 0 km/h, 1 knots, 2 m/s, 3 Beaufort, 4 mph, anything else knots.
     **/
	public static float getWind(float knots, int unit) {
		// Any negative speed, including -9999, and NaN yield NaN.
		if ((int)knots < 0 || Float.isNaN(knots)) {
			return Float.NaN;
		}
		
		double windspeed;

		switch (unit) {
			case 0: //km/h
				windspeed = knots * 1.852;
			break;
			
			default:
			case 1: //Kn
				windspeed = knots;
			break;
			
			case 2: //m/s
				windspeed = knots * 0.52;
			break;
			
			// Each bound is inclusive in knots. For example, 10 knots is force 3 and 10.5 knots is
			// force 4.
			case 3: //Beaufort
				if (knots < 0) {
				    windspeed = Forecast.INVALID_VALUE;
				}
				else if (knots < 1) {
				    windspeed = 0;
				}
				else if (knots <= 3) {
				    windspeed = 1;
				}
				else if (knots <= 6) {
				    windspeed = 2;
				}
				else if (knots <= 10) {
				    windspeed = 3;
				}
				else if (knots <= 15) {
				    windspeed = 4;
				}
				else if (knots <= 21) {
				    windspeed = 5;
				}
				else if (knots <= 27) {
				    windspeed = 6;
				}
				else if (knots <= 33) {
				    windspeed = 7;
				}
				else if (knots <= 40) {
				    windspeed = 8;
				}
				else if (knots <= 47) {
				    windspeed = 9;
				}
				else if (knots <= 55) {
				    windspeed = 10;
				}
				else if (knots <= 63) {
				    windspeed = 11;
				}
				else if (knots >  63) {
				    windspeed = 12;
				}
				else {
				    windspeed = Forecast.INVALID_VALUE;
				}
			break;
			
			case 4: //mph
				windspeed = knots * 1.15077945;
			break;
		}
		return (float)windspeed;
	}
	

    /**
     * tt and td are temperatures and ff is a speed in knots. If any of them is -9999, the result
     * is -9999.
     */
    public static float getWindchill(double tt, double ff, double td) {
    	double tc =  Forecast.INVALID_VALUE; // wind chill
    	
    	if (tt != Forecast.INVALID_VALUE && td != Forecast.INVALID_VALUE && ff != Forecast.INVALID_VALUE) {
    		double tw = windchill(tt, ff);
    		double humidex = tt + 5.0 * (e_vap(td, false) - 10.0)/9.0;
    		
    		// Below 0 the result is pure wind chill and from 30 up it is pure humidex. In between
    		// it is a linear blend; at tt=15 each part weighs 0.5.
    		if (tt < 0)
    			tc = tw;
    		else if (tt >= 0 && tt < 30) {
    			tc = (tt/30.0)*humidex + ((30.0 - tt)/30.0)*tw;
    		} else
    			tc = humidex;
    	}

        return (float)tc;
    }
    
    private static double windchill(double tt, double ff) {
    	double tw;
    	
    	// The formula takes km/h. At or below 2 km/h, or above 10 degrees, the air temperature is
    	// returned unchanged.
    	double wind = Converter.getWind((float)ff, 0);
    	
    	if (wind <= 2.0 || tt > 10)
    		tw = tt;
    	else
    		tw = 13.12 + 0.6215*tt - 11.37*pow(wind, 0.16) + 0.3965*tt*pow(wind, 0.16);
    	return tw;
    }
    
    
    // Fast approximation of Math.pow working on the high bits of the double
    public static double pow(double a, double b) {
	    int x = (int) (Double.doubleToLongBits(a) >> 32);
	    int y = (int) (b * (x - 1072632447) + 1072632447);
	    return Double.longBitsToDouble(((long) y) << 32);
	} 
 
    
    /* e_vap: Vapor pressure in hPa */
    private static double e_vap(double tt, boolean ice) {
        double a = 17.62;
        double b = 243.12;
        
        if (ice) {
                a = 22.46;
                b = 272.62;
        }
        
        // A missing input returns -9999. So do temperatures outside -65..0.01 over ice or -45..100
        // over water.
        if (tt < -9998) 
                return Forecast.INVALID_VALUE;
        
        if (ice && (tt < -65 || tt > 0.01) || !ice && (tt < -45 || tt > 100))
                return Forecast.INVALID_VALUE;
        
        // Over water above 60 degrees, a different formula is used.
        if (!ice && tt > 60)
                return 6.11 * Math.pow(10, 7.48 * tt / (237.0 + tt));
        else
                return 6.11 * Math.exp(a * tt / (b + tt));
    }
	
	/**
	 * Clamps value into [0, upperbound-1], and an upperbound of 0 yields 0. For example,
	 * safeBound(7, 5) gives 4.
	 */
	public static int safeBound(int value, int upperbound) {
		if (upperbound == 0)
			value = 0;
		else if (value >= upperbound)
			value = upperbound - 1;
		else if (value < 0)
			value = 0;
		return value;
	}


    /*
     * Return an integer as a string, substituting a "-" for "-9999"
     */
    public static String intVal(int val) {
    	return val == Forecast.INVALID_VALUE ? "-" : Integer.toString(val);
    }
    
	/*
	 * Return a float as a string, substituting a "-" for Float.NaN or if value is -9999
	 */
	public static String floatVal(float val, String tail) {
		String s;
    	// Rounds half-up to a whole number and groups thousands. For example, 1234.6 with tail "°"
    	// gives "1,235°".
    	if (val != Forecast.INVALID_VALUE && !Float.isNaN(val)) {
    		BigDecimal bigDecimal = new BigDecimal(val);
    		BigDecimal roundedBigDecimal = bigDecimal.setScale(0, RoundingMode.HALF_UP);
    		s = String.format(Locale.ENGLISH, "%s%s", completedValueFormatter.format(roundedBigDecimal.doubleValue()), tail == null ? "" : tail);
    	} else {
    		s = "-";
    	}
		return s;
	}

}
