package com.ixlator.android.media.acnlp;

import android.util.Log;

import com.ixlator.android.media.service.AcNlpServiceConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Manages the existing language resources
 *
 */
public class EngineConfiguration {

	private static final String TAG = "AcNlpLangResMan";
	
	/**
	 * Checks whether a resource for the given dialect is installed
	 * @param dialect dialect in lower case with '_' as separator
	 * @return true if an installed resource matches the dialect
	 */
	public static boolean isDialectInstalled(String dialect) {
		boolean ret = false;
		// getInstalledResources returns null when the filenames are null, so nothing is installed
		// then.
		List<EngineResource> supportedResources = getInstalledResources(AcNlpServiceConnection.getInstance().getAcnlpSettings().getInstalledResourcesFilenames());
		if (supportedResources == null) return ret;
		for (EngineResource er: supportedResources) {
			// Installed dialects are normalised, for example "en-US" becomes "en_us", so the
			// argument must already be lower case with '_'.
			String dialectInstalled = er.getDialect().toLowerCase(Locale.US).replaceAll("-", "_");
			if (dialectInstalled.equals(dialect)) {
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	
	
	/**
	 * Given a type and a dialect, return the resources matching both
	 * @param type
	 * @param dialect
	 * @return
	 */
	public static List<EngineResource> getInstalledResourcesForTypeAndDialect(EngineResource.ResourceType type, String dialect) {		
		List<EngineResource> ret = null;
		//if type == any, return result according to dialect
		if (type == EngineResource.ResourceType.any && dialect != null && !dialect.isEmpty()) {
			ret = getInstalledResourcesForDialect(dialect);
		} else if (dialect != null && !dialect.isEmpty()) {
			ret = new ArrayList<EngineResource>();
			List<EngineResource> supportedResources = getInstalledResources(AcNlpServiceConnection.getInstance().getAcnlpSettings().getInstalledResourcesFilenames());
			if (supportedResources == null) return ret;
			for (EngineResource er: supportedResources) {
				// Unlike isDialectInstalled, this match is exact and case sensitive.
				if (er.getDialect().equals(dialect) && er.resourceType == type) {
					ret.add(er);
				}
			}
		} else {
			// A null or empty dialect ignores the dialect filter and filters by type only.
			ret = getInstalledResources(type);	
		}
		
		return ret;
	}
	
	/**
	 * Given a dialect, get all installed resources matching it
	 * @param dialect
	 * @return
	 */
	private static List<EngineResource> getInstalledResourcesForDialect(String dialect) {
		List<EngineResource> ret = new ArrayList<EngineResource>();
		List<EngineResource> supportedResources = getInstalledResources(AcNlpServiceConnection.getInstance().getAcnlpSettings().getInstalledResourcesFilenames());
		if (supportedResources == null) return ret;
		for (EngineResource er: supportedResources) {
			if (er.getDialect().equals(dialect)) {
				ret.add(er);
			}
		}
		return ret;
	}
	
	/**
	 * Returning an ArrayList of currently installed (engine) resources of the specified type
	 *
	 * @param type type of resource
	 * @return list of matching resources
	 */
	private static List<EngineResource> getInstalledResources (EngineResource.ResourceType type) {
		List<EngineResource> ret = null;
		if (type == EngineResource.ResourceType.any) {
			ret = getInstalledResources(AcNlpServiceConnection.getInstance().getAcnlpSettings().getInstalledResourcesFilenames());
		} else {
			ret = new ArrayList<EngineResource>();
			List<EngineResource> supportedResources = getInstalledResources(AcNlpServiceConnection.getInstance().getAcnlpSettings().getInstalledResourcesFilenames());
			if (supportedResources == null) return ret;
			for (EngineResource er: supportedResources) {
				if (er.resourceType == type) {
					ret.add(er);
				}
			}
		}
		return ret;
	}
	

	
	/** 
	 * given a country (+CMS) check the supported dialects 
	 */
	public static int getSupportedDialectCountByCountryAndCMS() {
		List<String> dialects = new ArrayList<String>();
		//get country symbol
		String sMCC = AcNlpServiceConnection.getInstance().getSimCountryIso();
		//get supported dialects according to country
		String[] sLanguages = AcNlpServiceConnection.getInstance().getCountriesResource().getCountry(sMCC).getSupportedLanguages();
		//get the server supported languages to retrieve only thouse supported by server
		String fileNames = AcNlpServiceConnection.getInstance().getAcnlpSettings().getSupportedResourcesFileNames();
		String[] fNames = fileNames.split(",");
		for (String fName : fNames) {
			//parse language
			EngineResource er = EngineConfiguration.parseEngineResource(fName);
			if (er == null) continue;
			for (String sLang : sLanguages) {
				String dialect = er.getDialect();
				// A dialect is counted once, however many server files carry it.
				if (sLang.equals(dialect)) {
					//language is valid for the country and is provided by the server
					if (!dialects.contains(sLang)) {
						dialects.add(sLang);
					}					
				}
			}
		}
		return dialects.size();
	}
	
	/**
	 * Resource Names contain comma separated values 
	 * splitting will receive the list of resource names
	 */
	public static ArrayList<EngineResource> getInstalledResources(String resourceNames) {		
		ArrayList<EngineResource> installedResources = null;
		if (resourceNames != null) {
			installedResources = new ArrayList<EngineResource>();
			String [] fileNames = resourceNames.split(",");
			// String.split never returns null or an empty array for a non-null input, so the else
			// branch cannot run.
			if (fileNames != null && fileNames.length >= 1) {
				EngineResource resource;
				for (int i = 0; i < fileNames.length; i++) {
					resource = parseEngineResource(fileNames[i]);
					if (resource != null) {
						installedResources.add(resource);
					}					
				}
			} else {
				Log.d(TAG, "Splitting " + resourceNames + " , error - why ?");
				installedResources = null;
			}
		} else {
			Log.d(TAG, "No installed resource - return null");
		}		
		return installedResources;
	}
	
	/**
	 * Splitting the resource name into three values
	 * first is resource type, second is resource dialect, third is resource version
	 * @param fileName
	 * @return engine resource constructed or null on error
	 */
	public static EngineResource parseEngineResource(String fileName) {
		EngineResource fResource = null;
		if (fileName == null) {
			Log.d(TAG, "Resource file name is null");
		} else {
			// A name such as "a_b_c" splits into type "a", dialect "b" and version "c". Any extra
			// '_' gives more than three parts and the name is rejected.
			String[] sFileNameSplitted = fileName.split("_");
			if (sFileNameSplitted == null) {
				Log.e(TAG, "EngineResource file name = " + fileName);
				Log.e(TAG, "Error splitting file name by _");				
			} else if (sFileNameSplitted.length != 3) {
				Log.e(TAG, "Invalid file name [" + fileName + "]");				
			} else {
				String fResourceType = sFileNameSplitted[0];
				String fResourceDialect = sFileNameSplitted[1];
				String fResourceVersionID = sFileNameSplitted[2];		
				fResource = new EngineResource();
				fResource.fileName = fileName;
				fResource.resourceDialect = fResourceDialect;
				fResource.resrouceId = fResourceVersionID;
				
				// valueOf throws IllegalArgumentException for an unknown type rather than
				// returning null.
				try {
					fResource.resourceType = EngineResource.ResourceType.valueOf(fResourceType);
				} catch (IllegalArgumentException e) {
					Log.e(TAG, "Unknown resource type [" + fResourceType + "]");
					fResource = null;
				}
			}
		}		
		return fResource;
	}
	
	/**
	 * Returns a unique folder name which can be used by server explorer
	 * in order to manage the dangling resource files.
	 * This method actually return the full path of this package, which is unique
	 *
	 * @return unique folder path
	 */
	public static String getFolderName () {
		return getAppPkgFullPathDir();
	}
	
	/**
	 * App context returns access to the applications package dir (which is full path without the executable name)
	 * Files are read or stored within this directory
	 *
	 * @return full string path of the directory used by this app to store and read files from
	 */
	private static String getAppPkgFullPathDir() {
		// Requires that AcNlpServiceConnection already holds an application context.
		return AcNlpServiceConnection.getInstance().getAppContext().getFilesDir().getAbsolutePath();
	}
	
	/**
	 * gets the current recognition resource
	 * 
	 * @return current recognition resource
	 */
	@Deprecated /* use AcNlpSettings directly */
	public static EngineResource getCurrentConfiguration2() {
		return AcNlpServiceConnection.getInstance().getAcnlpSettings().getCurrentRecognitionResource();
	}
	
	/**
	 * Sets the resource used for the current recognition config
	 * 
	 * @param currentConfiguration
	 */
	@Deprecated /* use AcNlpSettings directly */
	public static void setCurrentConfiguration2(EngineResource currentConfiguration) {
		AcNlpServiceConnection.getInstance().getAcnlpSettings().setCurrentRecognitionResource(currentConfiguration);
	}
}
