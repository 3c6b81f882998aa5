/*
 * Records one exposure: its start time, duration, NR flag, image and thumbnail names, guide log
 * details and an optional RA/Dec pair. Times are kept as a start and a length, so the close time
 * is derived from the two.
 */
package com.jalrira.btcameracontrol;

public class ExposureInfo {
	private static final String LOG_TAG = "ExposureInfo";
	
	private long mStartTime;
	private long mExposureTime;
	private boolean mWithNR;
	private String mAutoGuideLogName;
	private boolean mIsAutoGuideFileExist;
	private boolean mRaDecAvailable;
	private float mRa;
	private float mDec;
	private String mImageName;
	private String mThumbnailName;
	
	ExposureInfo(long currentTime) {
		mStartTime = 0;
		mExposureTime = 0;
		mWithNR = false;
		mAutoGuideLogName = null;
		mIsAutoGuideFileExist = false;
		mRaDecAvailable = false;
		mRa = -1.0f;
		mDec = -1.0f;
		mImageName = null;
		mThumbnailName = null;
		mStartTime = currentTime;
	}
	
	public String getImageName() {
		return mImageName;
	}

	public void setImageName(String imageName) {
		mImageName = imageName;
	}
	
	public String getThumbnailName() {
		return mThumbnailName;
	}

	public void setThumbnailName(String thumbnailName) {
		mThumbnailName = thumbnailName;
	}


	
	/**
	 * Starts the record at the current wall-clock time in milliseconds.
	 */
	ExposureInfo() {
		this(System.currentTimeMillis());
	}
	
	public void setCloseTime() {
		setCloseTime(System.currentTimeMillis());
	}
	
	public void setCloseTime(long time) {
		// Stores the duration rather than the close time: a start of 1000 and a close of 91000
		// give 90000.
		mExposureTime = time - mStartTime;
	}
	
	public long getCloseTime() {
		// Rebuilds the close time as start plus duration, so calling setExposureTime also moves
		// it.
		return mExposureTime + mStartTime;
	}
	
	
	public long getExposureTime() {
		return mExposureTime;
	}

	public void setExposureTime(long mExposureTime) {
		this.mExposureTime = mExposureTime;
	}

	public long getStartTime() {
		return mStartTime;
	}

	
	public boolean isWithNR() {
		return mWithNR;
	}

	public void setWithNR(boolean mWithNR) {
		this.mWithNR = mWithNR;
	}

	public String getAutoGuideLogName() {
		return mAutoGuideLogName;
	}

	public void setAutoGuideLogName(String autoGuideLog) {
		mAutoGuideLogName = autoGuideLog;
	}
	
	public boolean isAutoGuideFileExist() {
		return mIsAutoGuideFileExist;
	}

	public void setIsAutoGuideFileExist(boolean isAutoGuideFileExist) {
		mIsAutoGuideFileExist = isAutoGuideFileExist;
	}

	public Float[] getRaDec() {
		// Returns null until setRaDec is called and again after resetRaDec; a new array is built
		// on every call.
		return mRaDecAvailable ? new Float[]{mRa, mDec} : null;
	}
	
	public void setRaDec(float ra, float dec) {
		mRa = ra;
		mDec = dec;
		mRaDecAvailable = true;
	}
	
	public void resetRaDec() {
		// Only clears the flag; mRa and mDec keep their last values.
		mRaDecAvailable = false;
	}

	
}
