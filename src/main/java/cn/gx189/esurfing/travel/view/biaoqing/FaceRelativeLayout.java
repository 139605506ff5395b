/*
 * Input bar holding a message field and a face grid: a face button toggles the grid, a tap on the
 * message field hides it, and a tap on a face inserts that face's code at the cursor as text that
 * displays the face image. Its views are looked up only once inflation has finished. The face
 * codes are read once from FaceConversionUtil, and their order gives both the grid's cells and the
 * code picked for a tapped position.
 */
package cn.gx189.esurfing.travel.view.biaoqing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.com.altalix.android.utils.Px2Dip;
import cn.gx189.esurfing.travel.R;

import java.util.List;

/**
 * The message input bar with its face panel: btn_face shows or hides the panel (gv_face), and a
 * tap on a face puts its code into et_sendmessage at the cursor, shown as the face.
 */
public class FaceRelativeLayout extends RelativeLayout implements AdapterView.OnItemClickListener {

	private Context context;
	private EditText et_sendmessage;
	private GridView gv_face;
	private List<String> faceCodes;

	public FaceRelativeLayout(Context context) {
		super(context);
		this.context = context;
	}

	public FaceRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public FaceRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The inflated layout must hold views with the ids et_sendmessage, gv_face and btn_face;
		// if one is missing, its lookup gives null and the calls below throw.
		et_sendmessage = (EditText) findViewById(R.id.et_sendmessage);
		gv_face = (GridView) findViewById(R.id.gv_face);
		faceCodes = FaceConversionUtil.getInstace().getFaceCodes();
		gv_face.setAdapter(new FaceAdapter());
		gv_face.setOnItemClickListener(this);
		findViewById(R.id.btn_face).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (gv_face.getVisibility() == View.VISIBLE) {
					hideFaceViews();
				} else {
					gv_face.setVisibility(View.VISIBLE);
				}
			}
		});
		et_sendmessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideFaceViews();
			}
		});
	}

	/**
	 * Hides the face panel.
	 */
	public void hideFaceViews() {
		gv_face.setVisibility(View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String code = faceCodes.get(position);
		// getSelectionStart gives -1 when the field has no cursor, so the face then goes at the
		// start of the text.
		int start = Math.max(et_sendmessage.getSelectionStart(), 0);
		// The inserted span still holds the code itself, so the message text carries the code
		// while the field shows the image.
		et_sendmessage.getText().insert(start, FaceConversionUtil.getInstace().getExpressionString(context, code));
	}

	private class FaceAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return faceCodes.size();
		}

		@Override
		public String getItem(int position) {
			return faceCodes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = (ImageView) convertView;
			if (imageView == null) {
				// A new cell is 32 dp square; a recycled cell keeps its size and only has its
				// image swapped.
				int size = Px2Dip.dip2px(context, 32);
				imageView = new ImageView(context);
				imageView.setLayoutParams(new GridView.LayoutParams(size, size));
			}
			imageView.setImageResource(FaceConversionUtil.getInstace().getFaceResource(faceCodes.get(position)));
			return imageView;
		}
	}
}
