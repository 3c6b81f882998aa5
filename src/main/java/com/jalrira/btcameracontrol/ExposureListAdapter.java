/*
 * Holds a list of exposure records for a ListView, writes them to a comma-separated file under
 * SD_CARD_PATH and reads them back. saveFile picks a new file name through makeFileName when none
 * is set, then rewrites the whole file as a header line plus one line per item; loadFile checks
 * that header and replaces the list with the parsed lines. mFileName is the shared state: save and
 * load set it, clear resets it, and getImagePath derives from it the folder holding the thumbnails
 * drawn by getView. getView also forwards its row buttons' clicks to the parent ListView, passing
 * the button id as the item id.
 */
package com.jalrira.btcameracontrol;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrira.checksdlib.SDCardAccess;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/* ファイルフォーマット
 *    
 * ライン１　#BTCameraRemotePictureInfo
 * 以後テーブル
 *  YYYY/MM/DD-hh:mm:ss.SSS,YYYY/MM/DD-hh:mm:ss.SSS,F
 *  NRなし開始時刻、終了時刻、NRの有無（T:有、その他：無）
 *
 */
public class ExposureListAdapter extends ArrayAdapter<ExposureInfo>{

	private LayoutInflater mLayoutInflater = null;
	private static final String FILE_HEADER_STRING = "#BTCameraRemotePictureInfo";
	private static final String LOG_TAG = "ExposureListAdapter";

	/**
	 * Used only for on-screen times; the file uses mFileDateFormat, which keeps milliseconds and
	 * matches the table in the header comment.
	 */
	private final SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	private final SimpleDateFormat mFileDateFormat = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss.SSS");
	private final SimpleDateFormat mFileNameFormat = new SimpleDateFormat("yyyy-MM-dd-");
	/**
	 * Null means the list is not tied to a file; isLoaded reports exactly this.
	 */
	private String mFileName = null;
	/**
	 * Holds a row position only while the long-click handler in getView runs, and is -1 otherwise.
	 */
	private int mItemLongClickedID = -1;
	
	public static final String SD_CARD_PATH = Environment.getExternalStorageDirectory() + "/BTCameraRemote";
	public static final String AUTO_GUIDE_LOG_PATH = SD_CARD_PATH + "/AutoGuideLog";

	private Context mContext;
	public ExposureListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);

		mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
	}
	@Override
	public void clear(){
		super.clear();
		mFileName = null;
	}
	/**
	 * Tries the date prefix followed by 0.csv, 1.csv and so on under SD_CARD_PATH and keeps the
	 * first name that does not exist; if <prefix>0.csv and <prefix>1.csv exist, it picks
	 * <prefix>2.csv.
	 */
	private void makeFileName(){
		Date now = new Date(System.currentTimeMillis());
		mFileName = mFileNameFormat.format(now);
		int i = 0;			
		String tmp;

		while(true){
			tmp = mFileName + String.valueOf(i) + ".csv";
			File file = new File(SD_CARD_PATH + "/" + tmp);
			if(true != file.exists()){
				mFileName = tmp;
				break;
			}
			i++;
		}
	}
	
	public boolean isLoaded(){
		return mFileName != null ? true : false;
	}
	public String getFileName(){
		return mFileName;
	}
	/**
	 * Returns the nonzero SD card check code without writing anything; otherwise it returns 0 or
	 * throws.
	 */
	public int saveFile() throws IOException{
		int error = SDCardAccess.checkSDCard(mContext);
		if(0 != error){
			return error;
		}
		if(mFileName == null){
			makeFileName();		
		}
		IOException exception = null;
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		BufferedWriter bw = null;
		try{
			File pictureListDir = new File(SD_CARD_PATH);
			if(true != pictureListDir.exists()){
				if(true != pictureListDir.mkdirs()){
					throw new IOException();
				}
			}
			// The old file is deleted before opening in append mode, so the file ends up fully
			// rewritten.
			File file = new File(SD_CARD_PATH + "/" + mFileName);
			if(file.exists()){
				file.delete();
			}

			fos = new FileOutputStream(file,true);
			osw = new OutputStreamWriter(fos,"UTF-8");
			bw = new BufferedWriter(osw);

			bw.write(FILE_HEADER_STRING + "\n");

			for(int i = 0; i < getCount() ; i++){
				ExposureInfo info = getItem(i);
				Date startTime = new Date(info.getStartTime());
				String line = mFileDateFormat.format(startTime);
				line +=",";
				Date closeTime = new Date(info.getCloseTime());
				line += mFileDateFormat.format(closeTime);
				line +=",";
				line +=(info.isWithNR() ? "T" : "F");
				line +=",";
				// Missing names are written as a single space so every line keeps nine fields;
				// loadFile trims them back to null.
				line += info.getAutoGuideLogName() != null ? info.getAutoGuideLogName() : " ";
				line += ",";
				line += info.isAutoGuideFileExist() ? "T" : "F";
				line += ",";
				line += info.getThumbnailName() != null ? info.getThumbnailName() : " ";
				line += ",";
				line += info.getImageName() != null ? info.getImageName() : " ";
				line += ",";
				Float[] raDec = info.getRaDec();
				// With no coordinates both fields become a space, and on reload Float.parseFloat
				// of the trimmed empty string throws NumberFormatException, which leads to
				// resetRaDec.
				line += raDec != null ? raDec[0] : " ";
				line += ",";
				line += raDec != null ? raDec[1] : " ";
				line += "\n";
				bw.write(line);
			}
			
		}catch(IOException e){
			// The exception is kept so the finally block can flush and close the streams before it
			// is rethrown.
			exception = e;
		}finally{
			if(bw != null){
				bw.flush();
			}
			if(bw != null){
				bw.close();
			}
			if(osw != null){
				osw.close();
			}
			if(fos != null){
				fos.close();
			}
		}
		if(exception != null){
			throw exception;
		}
		return 0;
	}
	public boolean loadFile() throws IOException, ParseException{
		if(mFileName == null){//保存ファイル名がわからないとき
			return false;
		}
		return loadFile(mFileName);
	}
	/**
	 * Returns false without touching the list when the file is empty or its first line is not the
	 * header.
	 */
	public boolean loadFile(String fileName) throws IOException, ParseException{
		
		boolean result = false;
		FileInputStream fis = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		IOException ioException = null;
		ParseException parseException = null;
		try{
			fis = new FileInputStream(SD_CARD_PATH + "/" + fileName);
			isr = new InputStreamReader(fis,"UTF-8");
			br = new BufferedReader(isr);

			String line = br.readLine();
			if((line != null) &&
					(line.equals(FILE_HEADER_STRING))){
				// The overridden clear also nulls mFileName; it is only set again at the end,
				// after a fully successful read.
				clear();
				mFileName = null;
				int i = 0;
				while((line = br.readLine()) != null){
					String[] pathData  = line.split(",");
					// Lines may have 3, 5, 7 or 9 fields, and each extra count enables one more
					// block of optional fields below. On any other count the loop stops; lines
					// read before it stay in the list, mFileName stays null and the ParseException
					// is thrown after the streams close.
					if( !(((pathData.length == 3) || (pathData.length == 5)) 
						|| ((pathData.length == 7) || (pathData.length == 9))) ){
						Log.e(LOG_TAG,line);
						parseException = new ParseException("Can not split line correctly.", 153);
						break;
					}

					// A malformed time throws ParseException, which the catch below turns into an
					// emptied list before rethrowing.
					Date date = mFileDateFormat.parse(pathData[0]);
					ExposureInfo item = new ExposureInfo(date.getTime());
					date = mFileDateFormat.parse(pathData[1]);
					item.setCloseTime(date.getTime());
					
					// Only the exact text T counts as true; anything else, including a space,
					// gives false.
					item.setWithNR(pathData[2].equals("T") ? true : false);
					if(pathData.length >= 5){
						String str = pathData[3].trim();
						if(str.length() == 0){
							str = null;
						}
						item.setAutoGuideLogName(str);
						item.setIsAutoGuideFileExist(pathData[4].equals("T") ? true : false);
					}
					if(pathData.length >= 7){
						String str = pathData[5].trim();
						if(str.length() == 0){
							str = null;
						}
						item.setThumbnailName(str);
						str = pathData[6].trim();
						if(str.length() == 0){
							str = null;
						}
						item.setImageName(str);
					}
					if(pathData.length >= 9){
						String strRa = pathData[7].trim();
						String strDec = pathData[8].trim();
						// Unreadable coordinates clear the position rather than failing the whole
						// load.
						try{
							item.setRaDec(Float.parseFloat(strRa), Float.parseFloat(strDec));
						}catch(NumberFormatException e){
							item.resetRaDec();
						}
					}
					add(item);
					i++;
				}
				
				Log.i(LOG_TAG,"Read Data Count = " + i);
				result = true;
			}
		}catch(IOException e){
			ioException = e;
			clear();
		}catch(ParseException e){
			parseException = e;
			clear();
		}finally{
			if(br != null){
				br.close();
			}
			if(fis != null){
				fis.close();
			}
			if(isr != null){
				isr.close();
			}
		}
		// When both are set, the IOException wins.
		if(ioException != null){
			throw ioException;
		}
		if(parseException != null){
			throw parseException;
		}
		if(result){
			mFileName = fileName;
		}
		return result;	
	}
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent){
		
		final ExposureInfo exposureItem= getItem(position);
		// A recycled row view is reused, so every field and visibility below must be set on each
		// call.
		if(convertView == null){
			//UI要素のセットアップ
			convertView = mLayoutInflater.inflate(R.layout.pic_info_list, null);
		}
		convertView.setBackgroundResource((position % 2 == 0) ? 
				R.color.exp_background_even : R.color.exp_background_odd);
	
		TextView tv = (TextView)convertView.findViewById(R.id.exposure_history_no);
		// Rows are numbered from zero.
		tv.setText(String.valueOf(position));

		tv = (TextView)convertView.findViewById(R.id.exposure_start);
		Date startDate = new Date(exposureItem.getStartTime());
		tv.setText("S:" + mSimpleDateFormat.format(startDate));

		tv = (TextView)convertView.findViewById(R.id.exposure_end);
		// The end time is start plus exposure time, not the stored close time.
		Date endDate = new Date(exposureItem.getStartTime() + exposureItem.getExposureTime());
		tv.setText("E:" + mSimpleDateFormat.format(endDate));

		
		tv = (TextView)convertView.findViewById(R.id.exposure_time);
		// 露光時間は時間長なのでタイムゾーンの影響を受けないUTCで分解する
		Calendar exposureTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		exposureTime.setTimeInMillis(exposureItem.getExposureTime());
		// Only minutes, seconds and milliseconds are shown, so an hour or more wraps: 3,725,500 ms
		// (1 h 2 min 5.5 s) shows as 02:05.500.
		String tmp = String.format("%02d:%02d.%03d",exposureTime.get(Calendar.MINUTE),
				exposureTime.get(Calendar.SECOND),
				exposureTime.get(Calendar.MILLISECOND));
		tv.setText(tmp);
		
		tv = (TextView)convertView.findViewById(R.id.with_nr);
		tv.setText("NR:" + String.valueOf(exposureItem.isWithNR()));

		//ボタンのクリックは親ListViewのアイテムクリックとして通知する
		final ImageButton buttonAutoGuide = (ImageButton)convertView.findViewById(R.id.buttonAutoguideFile);
		ImageView checkMark = (ImageView)convertView.findViewById(R.id.auto_guide_data_loaded_check);
		final ListView parentLV = (ListView)parent;
		final int pos = position;
		// Reset on every call because the view may be recycled from a row whose log exists.
		checkMark.setVisibility(View.GONE);
		if(exposureItem.getAutoGuideLogName() == null){
			buttonAutoGuide.setVisibility(View.GONE);
		}else{
			buttonAutoGuide.setVisibility(View.VISIBLE);
			if(exposureItem.isAutoGuideFileExist()){
				checkMark.setVisibility(View.VISIBLE);
			}
			buttonAutoGuide.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					// The click is reported as an item click with the button's id as the item id,
					// so the list's listener tells the buttons apart by id.
					parentLV.performItemClick(v, pos, buttonAutoGuide.getId());
				}
			});
			buttonAutoGuide.setOnLongClickListener(new View.OnLongClickListener(){
				public boolean onLongClick(View v){
					// The position is visible through getItemLongClickedID only during
					// performLongClick, so the list's long-click handler must read it
					// synchronously.
					mItemLongClickedID = pos;
					parentLV.performLongClick();
					mItemLongClickedID = -1;
					return true;
				}
			});
			
		}


		final ImageButton thumbnaiilButton = (ImageButton)convertView.findViewById(R.id.buttonThumbnail);
		thumbnaiilButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				parentLV.performItemClick(v, pos, thumbnaiilButton.getId());
			}
		});
		if(exposureItem.getThumbnailName() != null){
			// The thumbnail file is read from the folder derived from the current file name;
			// decodeFile gives null when the file cannot be decoded.
			Bitmap thumbnai = BitmapFactory.decodeFile(getImagePath() + "/" + exposureItem.getThumbnailName());
			thumbnaiilButton.setImageBitmap(thumbnai);
		}
		else
			thumbnaiilButton.setImageResource(android.R.drawable.ic_menu_camera);
		
		TextView jpgName = (TextView)convertView.findViewById(R.id.textViewImageFileName);
		if(exposureItem.getImageName() == null){
			jpgName.setText("No info");
		}else{
			jpgName.setText(exposureItem.getImageName());
		}
		
		TextView tvRA = (TextView)convertView.findViewById(R.id.ra_pos);
		TextView tvDec = (TextView)convertView.findViewById(R.id.dec_pos);
		Float[] raDec = exposureItem.getRaDec();
		if(raDec == null){
			tvRA.setText(R.string.exp_list_ra_nodata);
			tvDec.setText(R.string.exp_list_dec_nodata);
		}else{
			int hour, min, sec;
			// Right ascension in degrees becomes hours at 15 degrees per hour, 4 minutes and 240
			// seconds per degree; 100.5 gives hour 6, min 402 - 360 = 42, sec 24120 - 21600 - 2520
			// = 0.
			hour = (int)(raDec[0]/15.0);
			min = (int)(raDec[0] * 4.0 - hour * 60.0);
			sec = (int)(raDec[0] * 240.0 - hour * 60.0 * 60.0 - min * 60.0);
			tvRA.setText(String.format(mContext.getString(R.string.exp_list_ra_format), hour, min, sec));
			int degree, arcmin, arcsec;
			// The magnitude is split and the sign added separately so small negative values keep
			// their sign; -12.25 gives sign -, 12 degrees, 15 arcmin, 0 arcsec.
			degree = (int)(Math.abs(raDec[1]));
			arcmin = (int)((Math.abs(raDec[1]) - degree) * 60.0);
			arcsec = (int)((((Math.abs(raDec[1]) - degree) * 60.0) - arcmin) * 60.0);
			String sign = raDec[1] >= 0 ? "+" : "-";
			tvDec.setText(String.format(mContext.getString(R.string.exp_list_dec_format), sign, degree, arcmin, arcsec));
		}
		return convertView;
	}
	public int getItemLongClickedID(){
		return mItemLongClickedID;
	}
	/**
	 * Strips a trailing .csv and appends /img, so <name>0.csv maps to SD_CARD_PATH/<name>0/img;
	 * returns null while no file name is set.
	 */
	public String getImagePath(){
		String ret;
		if(mFileName == null){
			ret = null;
		}else{
			String str = mFileName;
			if(mFileName.endsWith(".csv")){
				int pos = mFileName.lastIndexOf(".csv");
				str = mFileName.substring(0, pos);
			}
			ret = SD_CARD_PATH + "/" + str + "/img";
		}
		return ret;
	}
}
