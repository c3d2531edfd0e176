/*
 * Takes the photo in photoFile and, on a worker thread, keeps a full copy in the public Pictures
 * directory. It also writes a downscaled JPEG as allegato.N in the app's files directory and
 * copies key EXIF tags onto it. Then it shows the sent screen and starts the service with that
 * attachment id. photoFile is shared static state and must be set before captureImage runs,
 * because the worker reads its path. Any IOException along the way ends as a toast on the UI
 * thread.
 */
package com.syvoria.personaltracker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Environment;

import app.common.Messages;

import com.syvoria.navcore.NavnetCoreService;
import com.syvoria.trigger.AppService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class ImageCapture {
	/**
	 * Source image for captureImage; the worker reads it when it starts, so it must already point
	 * at the finished photo.
	 */
	public static File photoFile;

	/**
	 * Copies the whole of src into dst with one transferTo from offset 0 for src's size; dst is
	 * created or truncated first.
	 */
	public static void copyFile(File src, File dst) throws IOException {
		FileChannel inChannel = new FileInputStream(src).getChannel();
		FileChannel outChannel = new FileOutputStream(dst).getChannel();
		try {
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} finally {
			if (inChannel != null) {
				inChannel.close();
			}
			if (outChannel != null) {
				outChannel.close();
			}
		}
	}

	public static void captureImage(final Activity activity, final String note,
			final int sendType) {
		// The id is taken on the calling thread before the worker starts, and it names both the
		// attachment file and the sent event. It comes from the same counter as the other
		// attachments, so a photo never overwrites an allegato.N that is still queued.
		final int id = NavnetCoreService.attachmentCounter++;
		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final String path = photoFile.getPath();
					String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
							Locale.US).format(new Date());
					String imageFileName = "PersonalTracker_" + timeStamp + "_";
					File storageDir = Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
					if (!storageDir.exists() && !storageDir.mkdir()) {
						Messages.showLongToast(activity,
								"Cannot create temporary photo directory");
					}
					// The timestamped copy is taken from the untouched original before any
					// decoding, so the Pictures copy keeps its full size and all metadata.
					File image = File.createTempFile(imageFileName, ".jpg",
							storageDir);
					copyFile(new File(path), image);
					ExifInterface exif = new ExifInterface(path);
					int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
							ExifInterface.ORIENTATION_UNDEFINED);
					String datetime = exif.getAttribute(ExifInterface.TAG_DATETIME);
					String make = exif.getAttribute(ExifInterface.TAG_MAKE);
					String model = exif.getAttribute(ExifInterface.TAG_MODEL);
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(path, options);
					options.inPurgeable = true;
					// Integer division of the bounds-pass size sets the downscale factor: a
					// 4000x3000 photo gives 4000/1280 = 3, while anything under 2560 px on its
					// longer side gives 0 or 1 and decodes at full size.
					options.inSampleSize = Math.max(options.outWidth, options.outHeight) /
							1280;
					options.inJustDecodeBounds = false;
					Bitmap bitmap = BitmapFactory.decodeFile(path, options);
					if (bitmap == null)
						throw new IOException("Cannot decode " + path);
					final File file = new File(activity.getFilesDir(), "allegato."
							+ id);
					final OutputStream fos = new FileOutputStream(file);
					try {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
					} finally {
						fos.close();
					}
					// Bitmap.compress writes no EXIF, so orientation, time, make and model read
					// from the source are written back; orientation is always set, even when it
					// was undefined.
					ExifInterface jpgexif = new ExifInterface(file.getPath());
					jpgexif.setAttribute(ExifInterface.TAG_ORIENTATION,
							orientation + "");
					if (datetime != null)
						jpgexif.setAttribute(ExifInterface.TAG_DATETIME, datetime);
					if (make != null)
						jpgexif.setAttribute(ExifInterface.TAG_MAKE, make);
					if (model != null)
						jpgexif.setAttribute(ExifInterface.TAG_MODEL, model);
					jpgexif.saveAttributes();
					activity.startActivity(new Intent(activity, AlarmSentActivity.class)
							.putExtra("type_alarm", EventType.PHOTO.getCode())
							.putExtra("type_send", R.string.alarm_sent));
					// Started only after the attachment file and its tags are saved, so the id
					// passed to withFileProgress refers to a complete file.
					AppService.newServiceIntent(activity).selectService(1)
							.withEvent(EventType.PHOTO.getCode())
							.withCode(12).withFileProgress(id)
							.withType(sendType).start();
				} catch (IOException ex) {
					// The error toast is posted to the UI thread because this code runs on the
					// worker.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Messages.showLongToast(activity, ex.toString());
						}
					});
				}
			}
		});
		thread.setName("Syvoria.CaptureImage");
		thread.start();
	}
}
