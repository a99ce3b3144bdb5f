/*
 * Shows a scrolling, vertical list of numbered text lines, where addLine inflates each row from a
 * row layout and appends it. The lines list and the container's children grow together, so the
 * list size gives both the line count and the next row's number. A long press on a line's text
 * copies it to the clipboard and shows a toast. Touching a line tints its background until the
 * finger lifts or the gesture is cancelled.
 */
package cn.jalnevan.widget;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalnevan.passport.R;

import java.util.ArrayList;

public class BatTextView extends ScrollView{

	private Context context;

	private LinearLayout lineContainer;
	
	private ArrayList<String> lines;

	public BatTextView(Context context) {
		super(context);
		this.init(context);
	}

	public BatTextView(Context context, AttributeSet attrs){
		super(context, attrs);
		this.init(context);

	}

	public BatTextView(Context context, AttributeSet attrs, int defStyleAttr){
		super(context, attrs, defStyleAttr);
		this.init(context);
	}

	private void init(Context context){
		this.context = context;
		lineContainer = new LinearLayout(context);
		lineContainer.setOrientation(LinearLayout.VERTICAL);
		// A ScrollView holds only one direct child, so every row goes into this container rather
		// than into the view itself.
		this.addView(lineContainer);
		lines = new ArrayList<String>();
		this.setPadding(5,5,5,5);
	}
	
	public int getLine(){
		return lines.size();
	}

	public void addLine(String line){
		lines.add(line);
		View view= LayoutInflater.from(context).inflate(R.layout.layout_batview, null);
		((TextView)view.findViewById(R.id.tv_line_number)).setText(Integer.toString(lines.size()));
		TextView lineContent = (TextView) view.findViewById(R.id.tv_line_content);
		lineContent.setOnLongClickListener(new View.OnLongClickListener(){

				@Override
				public boolean onLongClick(View self)
				{
					ClipboardManager cmb = (ClipboardManager) BatTextView.this.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clipData = ClipData.newPlainText(null, ((TextView)self).getText().toString());
					cmb.setPrimaryClip(clipData);
					Toast.makeText(BatTextView.this.getContext(), "已复制到剪切板", Toast.LENGTH_LONG).show();
					return true;
				}

				
				
		});
		
		lineContent.setText(line);
		lineContent.setOnTouchListener(new OnTouchListener(){

				@Override
				public boolean onTouch(View touched, MotionEvent event)
				{
					switch(event.getAction()){
						case MotionEvent.ACTION_DOWN:
							touched.setBackgroundColor(Color.parseColor("#fff4f4f4"));
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							touched.setBackgroundColor(BatTextView.this.getResources().getColor(android.R.color.white));
							break;
						default:
							break;
					}
					// Returning false leaves the event unconsumed, so the long-press copy listener
					// still fires.
					return false;
				}
			
		});
		lineContainer.addView(view);
	}
}
