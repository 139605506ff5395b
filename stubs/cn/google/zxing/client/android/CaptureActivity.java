// Stand-in for zxing's barcode scanner CaptureActivity (here in cn.google.zxing.client.android), a
// camera scanner that cannot run here: in place of the camera it decodes, with zxing core, the QR
// image file named by the intent extra or the system property "travel.scan.image", and shows the
// text it read.
package cn.google.zxing.client.android;

import java.util.EnumMap;
import java.util.Map;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import cn.gx189.esurfing.travel.R;

public class CaptureActivity extends Activity {

	/** Names the image file to scan; the intent extra of this name wins over the system property. */
	public static final String SCAN_IMAGE = "travel.scan.image";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		String path = getIntent().getStringExtra(SCAN_IMAGE);
		if (path == null) {
			path = System.getProperty(SCAN_IMAGE);
		}
		String text = path != null ? decode(path) : null;
		((TextView) findViewById(R.id.contents_text_view)).setText(text != null ? text : "");
	}

	/** The text of the code in the image file, or null when none can be read. */
	private static String decode(String path) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			return new MultiFormatReader()
					.decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints)
					.getText();
		} catch (ReaderException e) {
			return null;
		}
	}
}
