/*
 * A preview dialog shows a bitmap at a width derived from the screen width and the device's size.
 * It passes all user input to an OnClickListener instead of acting on it. The confirm button
 * passes the three integers typed in et1 to et3. Each of the five stepper pairs clamps one value
 * and reports all five values through bili. The card button dismisses the dialog and then calls
 * shuaka. The listener is called without a null check, so setListener must come before the first
 * click. setImage swaps the preview, but only after onCreate has found the view.
 */
package com.sn.zdccard;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvivan.android.libary.nfcscreen.modal.ScreenDevice;

public class YulanDialog extends Dialog {
    private Context mContext;
    private ImageView yulan_img;
    private TextView queding, jian1, jia1, jian2, jia2, jian3, jia3, jian4, jia4, jian5, jia5;
    private EditText et1, et2, et3;
    private LinearLayout ll_bg;
    private TextView num1, num2, num3, num4, num5;
    private Bitmap bitmap;
    private OnClickListener listener;
    private ScreenDevice device;
    private int screenWidth;
    public int type;
    public TextView shuaka;

    public YulanDialog(Context context, Bitmap bitmap, ScreenDevice screenDevice, int screenWidth) {
        super(context, R.style.Dialog_Style);
        this.mContext = context;
        this.bitmap = bitmap;
        this.device = screenDevice;
        this.screenWidth = screenWidth;
        init();
    }

    /**
     * These starting values are shown on the labels in onCreate. number1 steps by 10 within
     * 0..255, number2 to number4 step by 1 within 1..7, and number5 steps by 1 within 16..32.
     */
    private int number1 = 255;
    private int number2 = 1;
    private int number3 = 1;
    private int number4 = 1;
    private int number5 = 16;

    public void setListener(OnClickListener listener) {
        this.listener = listener;
    }


    private void init() {
        Window window = this.getWindow();
        // requestFeature must run before any content is set. That holds here because init runs
        // from the constructor, while setContentView only runs in onCreate.
        window.requestFeature(Window.FEATURE_NO_TITLE);//去除title
        window.setBackgroundDrawableResource(android.R.color.transparent); //去除dialog的边框
        window.setWindowAnimations(R.style.Dialog_Style); //动画
        this.setCanceledOnTouchOutside(true);//点击外部可以取消
        this.setCancelable(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yulan_dialog);
        this.et1 = (EditText) findViewById(R.id.et1);
        this.et2 = (EditText) findViewById(R.id.et2);
        this.et3 = (EditText) findViewById(R.id.et3);
        this.queding = (TextView) findViewById(R.id.queding);
        this.jian1 = (TextView) findViewById(R.id.jian1);
        this.jian2 = (TextView) findViewById(R.id.jian2);
        this.jian3 = (TextView) findViewById(R.id.jian3);
        this.jian4 = (TextView) findViewById(R.id.jian4);
        this.jian5 = (TextView) findViewById(R.id.jian5);
        this.num1 = (TextView) findViewById(R.id.num1);
        this.num2 = (TextView) findViewById(R.id.num2);
        this.num3 = (TextView) findViewById(R.id.num3);
        this.num4 = (TextView) findViewById(R.id.num4);
        this.num5 = (TextView) findViewById(R.id.num5);
        this.jia1 = (TextView) findViewById(R.id.jia1);
        this.jia2 = (TextView) findViewById(R.id.jia2);
        this.jia3 = (TextView) findViewById(R.id.jia3);
        this.jia4 = (TextView) findViewById(R.id.jia4);
        this.jia5 = (TextView) findViewById(R.id.jia5);
        this.ll_bg = (LinearLayout) findViewById(R.id.ll_bg);
        this.yulan_img = (ImageView) findViewById(R.id.yulan_img);
        this.shuaka = (TextView) findViewById(R.id.shuaka);

        this.queding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptiness is checked on the raw text. Each field is then trimmed and parsed, and
                // the three values go to queding in field order.
                if (TextUtils.isEmpty(et1.getText().toString()) || TextUtils.isEmpty(et2.getText().toString()) || TextUtils.isEmpty(et3.getText().toString())) {
                    Toast.makeText(mContext, "不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    listener.queding(Integer.parseInt(et1.getText().toString().trim()), Integer.parseInt(et2.getText().toString().trim()), Integer.parseInt(et3.getText().toString().trim()));
                }
            }
        });

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Example with screenWidth 1080 and device height 250: j is 4 and w is 80, so the width is
        // 250 * 3 + 80 = 830. With screenWidth 1000, w is 0 and j is 4, so an exact fit drops one
        // more step and gives 250 * 2 + 80 = 580.
        int w = screenWidth % device.getHeight();
        int j = screenWidth / device.getHeight();
        if (w == 0) {
            int i1 = device.getHeight() * (j - 2) + 80;
            layoutParams.width = i1;
        } else {
            layoutParams.width = device.getHeight() * (j - 1) + 80;  //用于计算dialog的宽度位置
        }
        ll_bg.setLayoutParams(layoutParams);

        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearParams.width = layoutParams.width - 60;
        // The image is 60 narrower than the background and keeps the device's width-to-height
        // ratio with integer division. With a background of 830, device width 122 and height 250,
        // the image is 770 wide and 770 * 122 / 250 = 375 high.
        linearParams.height = linearParams.width * device.getWidth() / device.getHeight();
        linearParams.gravity = Gravity.CENTER_HORIZONTAL;
        linearParams.setMargins(0, AndroidUtil.dip2px(mContext, 15.0F), 0, 0);
        yulan_img.setLayoutParams(linearParams);

        yulan_img.setImageBitmap(bitmap);

        this.shuaka.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first, then notifies the listener.
                dismiss();
                listener.shuaka();
            }
        });

        num1.setText(number1 + "");
        num2.setText(number2 + "");
        num3.setText(number3 + "");
        num4.setText(number4 + "");
        num5.setText(number5 + "");

        jian1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From the starting 255, presses give 245 ... 5, and the next press clamps to 0.
                // Going up from 0 gives 10, 20 ... 250, then 255. So once a bound is hit, the
                // values reached differ from the ones before it.
                number1 -= 10;
                if (number1 < 0) {
                    number1 = 0;
                }
                num1.setText(number1 + "");
                // bili fires on every click, even when the clamp leaves the value unchanged, and
                // it always carries all five current values.
                listener.bili(number1, number2, number3, number4, number5);
            }
        });

        jia1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                number1 += 10;
                if (number1 > 255) {
                    number1 = 255;
                }
                num1.setText(number1 + "");
                listener.bili(number1, number2, number3, number4, number5);
            }
        });

        jian2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the first pair, with step 1 and bounds 1..7; the pairs for
                // number3 and number4 below repeat it.
                number2--;
                if (number2 < 1) {
                    number2 = 1;
                }
                num2.setText(number2 + "");
                listener.bili(number1, number2, number3, number4, number5);
            }
        });

        jia2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                number2++;
                if (number2 > 7) {
                    number2 = 7;
                }
                num2.setText(number2 + "");
                listener.bili(number1, number2, number3, number4, number5);
            }
        });

        jian3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                number3--;
                if (number3 < 1) {
                    number3 = 1;
                }
                num3.setText(number3 + "");
                listener.bili(number1, number2, number3, number4, number5);
            }
        });

        jia3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                number3++;
                if (number3 > 7) {
                    number3 = 7;
                }
                num3.setText(number3 + "");
                listener.bili(number1, number2, number3, number4, number5);
            }
        });

        jian4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                number4--;
                if (number4 < 1) {
                    number4 = 1;
                }
                num4.setText(number4 + "");
                listener.bili(number1, number2, number3, number4, number5);
            }
        });

        jia4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                number4++;
                if (number4 > 7) {
                    number4 = 7;
                }
                num4.setText(number4 + "");
                listener.bili(number1, number2, number3, number4, number5);
            }
        });

        jian5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lower bound equals the starting value of 16. Pressing this before jia5
                // leaves 16 on the label and only reports bili again.
                number5--;
                if (number5 < 16) {
                    number5 = 16;
                }
                num5.setText(number5 + "");
                listener.bili(number1, number2, number3, number4, number5);
            }
        });

        jia5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                number5++;
                if (number5 > 32) {
                    number5 = 32;
                }
                num5.setText(number5 + "");
                listener.bili(number1, number2, number3, number4, number5);
            }
        });
    }

    /**
     * Callbacks the dialog reports to; the dialog keeps no result of its own.
     */
    public interface OnClickListener {
        void queding(int value1, int value2, int value3);

        void bili(int number1, int number2, int number3, int number4, int number5);

        void shuaka();
    }

    /**
     * Replaces the preview without resizing it, so the size set in onCreate stays.
     */
    public void setImage(Bitmap bitmap) {
        yulan_img.setImageBitmap(bitmap);
    }
}
