/*
 * Caches, per print service, the Media and MediaPrintableArea values that the service supports for
 * pageable service-formatted output, keyed by the service's toString text. On the first miss,
 * either getter loads both arrays together, so a later request for the other kind is already
 * cached. The initialized flag is independent of the maps and is only set and read through its two
 * methods.
 */
package com.tf.cvcalc.doc;

import java.util.HashMap;
import java.util.Map;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;

/**
 * Cache for Media and MediaPrintableArea instances per print service.
 * 
 */
public class PrintMediaCache
{
	private static boolean initialized;
	private final static Map mediaByService = new HashMap();
	private final static Map areaByService = new HashMap();

	public static Media[] getMedia(PrintService service)
	{
		String serviceKey = service.toString();
		// containsKey is used rather than a null check on get, so a null array stored by loadMedia
		// still counts as cached and is not queried again.
		if (!mediaByService.containsKey(serviceKey)) {
			loadMedia(service, serviceKey);
		}
		
		return (Media[])mediaByService.get(serviceKey);
	}

	public final synchronized static void loadMedia(PrintService service, String serviceKey)
	{
		DocFlavor.SERVICE_FORMATTED flavor = DocFlavor.SERVICE_FORMATTED.PAGEABLE;

		// Passing a null attribute set asks for all supported values without constraining them by
		// other requested attributes.
		Media[] mediaArray = (Media[])service.getSupportedAttributeValues(Media.class, flavor, null);
		MediaPrintableArea[] areaArray = (MediaPrintableArea[])service.getSupportedAttributeValues(MediaPrintableArea.class,
				flavor, null);

		mediaByService.put(serviceKey, mediaArray);
		areaByService.put(serviceKey, areaArray);
	}

	public static MediaPrintableArea[] getPrintableAreas(PrintService service)
	{
		String serviceKey = service.toString();
		if (!areaByService.containsKey(serviceKey)) {
			loadMedia(service, serviceKey);
		}
		
		return (MediaPrintableArea[])areaByService.get(serviceKey);
	}

	public static boolean isInitialized()
	{
		return initialized;
	}

	public static void markInitialized()
	{
		initialized = true;
	}
}
