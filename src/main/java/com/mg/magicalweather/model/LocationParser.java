/*
 * Parses an XML location search result with a SAX handler into a SearchFeed. A "city", "poi" or
 * "location" element starts a new WeatherLocation held in current; nested "country" and "geo"
 * elements refine that same location, and its end tag files it in the POI list for "poi" or the
 * station list otherwise. A "cities" element carries the paging offsets. Any parser, I/O or memory
 * error makes parse return null rather than a partial feed.
 */
package com.mg.magicalweather.model;

import com.mg.magicalweather.util.Log;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The Class LocationParser parses the data from a location search result
 */
public class LocationParser {

	/** The feed. */
	private SearchFeed feed;
	
	/** The current entry details. */
	private WeatherLocation current = null;

	/**
	 * Instantiates a new location parser.
	 */
	public LocationParser() {
	}

	/**
	 * Parses the stream for the location result feed
	 * 
	 * @param in the input stream from the net 
	 * @return the search feed containing all locations
	 */
	public Object parse(InputStream in) {
		// A new feed per call; the inner handler writes into this field of the enclosing instance.
		feed = new SearchFeed();
		try {
			// Get a SAXParser from the SAXPArserFactory
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace awareness makes SAX fill localName, which the handler compares against;
			// without it localName may be empty and no element would match.
			spf.setNamespaceAware(true);
			// external entities are not needed; turn them off where supported
			try {
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException | SAXException ignored) {
			}
			SAXParser sp = spf.newSAXParser();
			sp.parse(in, new CityFeedHandler());
			in.close();
		} catch (ParserConfigurationException ex) {
			Log.e("LocationParser", "ParserConfigurationException " + ex.getMessage());
			feed = null;
		} catch (SAXException ex) {
			Log.e("LocationParser", "SAXException " + ex.getMessage());
			feed = null;
		} catch (IOException ex) {
			Log.e("LocationParser", "IOException " + ex.getMessage());
			feed = null;
		} catch (OutOfMemoryError oome) {
			Log.e("LocationParser", "OutOfMemoryError " + oome.getMessage());
			feed = null;
		}
		return feed;
	}

	/**
	 * The Handler for the incoming search results
	 */
	private class CityFeedHandler extends DefaultHandler {
		
		/** Instantiates a new city feed handler. */
		CityFeedHandler() {
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
		 */
		public void startElement(String namespaceURI, String localName,
				String qName, Attributes atts) {
			// Defaults are reset for every element: a location without "id" keeps -1, missing
			// coordinates stay 0, and a number that fails to parse is logged and leaves its
			// default.
			String aName = null, aTimezone = null, aCountryName = null;
			int aId = -1, aCountry = 0, aCity = 0, aContinent = -1;
			float aLongitude = 0, aLatitude = 0;
			
		    if ( localName.equals("city") ||
		    	 localName.equals("poi") ||
		    	 localName.equals("location")
		       )
			{
		    	// "id" and "lid" both fill aId, so when both are present the later attribute in
		    	// the list wins.
		    	for (int ii = 0; ii < atts.getLength(); ii ++) {
		    		String attrName = atts.getLocalName(ii);
		    		try {
		    		if (attrName.equals("name"))
		    			aName = atts.getValue(ii);
		    		else if (attrName.equals("timezone")) 
		    			aTimezone = atts.getValue(ii);
		    		else if (attrName.equals("country")) 
		    			aCountry = Integer.parseInt(atts.getValue(ii));
		    		else if (attrName.equals("city"))
		    			aCity = Integer.parseInt(atts.getValue(ii));
		    		else if (attrName.equals("id"))
		    			aId = Integer.parseInt(atts.getValue(ii));
		    		else if (attrName.equals("lid"))
		    			aId = Integer.parseInt(atts.getValue(ii));
					else if (attrName.equals("country-name")) 
						aCountryName = atts.getValue(ii);
					else if (attrName.equals("province-name")) 
						atts.getValue(ii);
					else if (attrName.equals("continent"))
		    			aContinent = Integer.parseInt(atts.getValue(ii));
					else if (attrName.equals("longitude"))
						aLongitude = Float.parseFloat(atts.getValue(ii));
					else if (attrName.equals("latitude"))
						aLatitude = Float.parseFloat(atts.getValue(ii));
		    		}catch(NumberFormatException nfe) {
		    			Log.v("LocationParser", "NumberFormatException " + atts.getValue(ii));
		    		}
		    	}
		    	current = new WeatherLocation(aName, aId, aLatitude, aLongitude);
		    	// The third argument is the continent, as in a nested country element.
		    	current.setCountry(aCountryName, aCountry, aContinent);
		    	// Timezone and id are applied only when read; an id of -1 means none was given.
		    	if (aTimezone != null)
		    		current.setTimezone(aTimezone);
		    	if (aId != -1)
		    		current.setId(aId);
	    	
		    } else if (localName.equals("country") && current != null) {

		    	// Applied only while a location is open; attributes absent here pass their
		    	// defaults (null name, 0 country, -1 continent) to setCountry, replacing what the
		    	// location element set.
		    	for (int ii = 0; ii < atts.getLength(); ii ++) {
		    		String attrName = atts.getLocalName(ii);
		    		try {
		    			if (attrName.equals("id")) {
		    				aCountry = Integer.parseInt(atts.getValue(ii));
		    			}else if (attrName.equals("name"))
		    				aCountryName = atts.getValue(ii);
		    			else if (attrName.equals("continent"))
		    				aContinent = Integer.parseInt(atts.getValue(ii));
		    		}catch(NumberFormatException nfe) {
		    			Log.v("LocationParser", "NumberFormatException " + atts.getValue(ii));
		    		}
		    	}
		    	current.setCountry(aCountryName, aCountry, aContinent);
		    } else if (localName.equals("geo") && current != null) {
		    	// As with country, a missing "lat" or "lon" is passed to setGeo as 0.
		    	for (int ii = 0; ii < atts.getLength(); ii ++) {
		    		try {
		    			if (atts.getLocalName(ii).equals("lon")) {
		    				aLongitude = Float.parseFloat(atts.getValue(ii));
		    			}else if (atts.getLocalName(ii).equals("lat"))
		    				aLatitude = Float.parseFloat(atts.getValue(ii));
		    		} catch (NumberFormatException nfe){
		    			Log.v("LocationParser", "NumberFormatException " + atts.getValue(ii));
		    		}
		    	}
		    	current.setGeo(aLatitude, aLongitude);
		    } else if (localName.equals("cities")) {
		    	// getValue returns null for an absent attribute, which SearchFeed.getInteger turns
		    	// into 0.
		    	feed.updateOffsets(atts.getValue("previousOffset"), atts.getValue("nextOffset"));
		    }
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
		 */
		public void endElement(String uri, String localName, String qName) {
		    // Clearing current after filing the entry makes country or geo elements outside a
		    // location element be ignored.
		    if (localName.equals("city") || localName.equals("poi") || localName.equals("location")) {
		    	if (localName.equals("poi"))
		    		feed.addPoi(current);
		    	else
		    		feed.addStation(current);
		    	current = null;
		    }
		}
	}
}
