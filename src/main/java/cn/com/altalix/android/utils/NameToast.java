/*
 * Shows a short Toast by storing the context and text in static fields and posting a SHOW message
 * to a static Handler, which makes the toast when it handles the message. Calls overwrite the
 * shared fields, so two calls made before handling can both show the last text.
 */
package cn.com.altalix.android.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * 这个类是用来显示信息用的，替换掉原来Toast.makeText的显示方式；
 * 这里用Handle机制来实现信息的显示，这里只显示，是一个简单的东西。
 * 
 */
public class NameToast 
{
	public static final short SHOW = 16;
	public static Context context;
	public static String str;
	
	public static Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case SHOW:
				{
					Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}
	};

	//写个显示的静态函数
	public static void show(Context mcontext,String msg)
	{
		context = mcontext;
		str = msg;
		
		// Only the message code is sent; the handler reads the text from the static fields when it
		// runs.
		mHandler.sendEmptyMessage(SHOW);
	}
	
	public static void show(Context mcontext, int res)
	{
		// Resolves the string resource through the given context, then goes through the text
		// overload.
		show(mcontext, mcontext.getResources().getString(res));
	}
}
