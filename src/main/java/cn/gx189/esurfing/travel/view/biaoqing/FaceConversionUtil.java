package cn.gx189.esurfing.travel.view.biaoqing;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import cn.com.altalix.android.utils.Px2Dip;
import cn.gx189.esurfing.travel.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The faces of the face panel. A face travels in a message as its code, e.g. "[微笑]", and is
 * shown as its image wherever the text is displayed.
 */
public class FaceConversionUtil {

	private static FaceConversionUtil instance;

	/**
	 * Face codes and their images, in panel order.
	 */
	private final Map<String, Integer> faces = new LinkedHashMap<String, Integer>();

	private final Pattern facePattern = Pattern.compile("\\[[^\\[\\]]+\\]");

	private FaceConversionUtil() {
		faces.put("[微笑]", R.drawable.face_smile);
		faces.put("[大笑]", R.drawable.face_laugh);
		faces.put("[难过]", R.drawable.face_sad);
		faces.put("[生气]", R.drawable.face_angry);
		faces.put("[惊讶]", R.drawable.face_surprise);
		faces.put("[害羞]", R.drawable.face_shy);
		faces.put("[再见]", R.drawable.face_bye);
		faces.put("[点赞]", R.drawable.face_good);
	}

	public static synchronized FaceConversionUtil getInstace() {
		if (instance == null) {
			instance = new FaceConversionUtil();
		}
		return instance;
	}

	/**
	 * The codes of the panel's faces.
	 */
	public List<String> getFaceCodes() {
		return new ArrayList<String>(faces.keySet());
	}

	public int getFaceResource(String code) {
		return faces.get(code);
	}

	/**
	 * The text with each known face code drawn as its image; other text, and codes that name no
	 * face, stay as they are.
	 */
	public SpannableString getExpressionString(Context context, String str) {
		SpannableString spannableString = new SpannableString(str == null ? "" : str);
		int size = Px2Dip.dip2px(context, 20);
		Matcher matcher = facePattern.matcher(spannableString);
		while (matcher.find()) {
			Integer resId = faces.get(matcher.group());
			if (resId == null) {
				continue;
			}
			Drawable drawable = context.getResources().getDrawable(resId);
			drawable.setBounds(0, 0, size, size);
			spannableString.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), matcher.start(), matcher.end(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannableString;
	}
}
