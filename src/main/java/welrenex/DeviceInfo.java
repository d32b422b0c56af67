/*
 * Lists what the SDK asks of its environment: device, app, network and locale facts, mostly as
 * strings, plus a cache directory, the executor and the main-thread handler. ContextHolder
 * implements it with live Android values, uses "" where a value is unknown, and returns sizes as
 * {width, height}.
 */
package welrenex;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Facts about the device and app, and the SDK's shared services.
 */
public interface DeviceInfo {

	String getAdvertisingId();

	int[] getScreenSize();

	int[] getScreenSizeDp();

	String getDensity();

	String getCountryCode3();

	Map<String, String> getGpsInfo();

	boolean isDoNotTrack();

	String getNetworkConnection();

	String getCarrier();

	String getMaxDownloadSpeed();

	String getAppName();

	String getAppLanguage();

	String getAppVersion();

	String getAppBuildNumber();

	String getDeviceMake();

	String getDeviceManufacturer();

	String getDeviceProduct();

	String getDeviceModel();

	String getDevice();

	String getDeviceOs();

	String getDeviceOsVersion();

	String getDeviceOsVersionName();

	boolean isTablet();

	String getPackageName();

	String getIosIdv();

	String getAndroidId();

	String getUserAgent();

	String getDeviceModelSource();

	String getAppId();

	File getDirectory(String name);

	ExecutorService getExecutor();

	SafeHandler getMainHandler();

	String getPartner();

}
