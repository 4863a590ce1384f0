/*
 * Shows the progress of an NFC image write in a bottom-anchored dialog that the back key and
 * outside touches cannot close. The writer calls the WriterListener methods, possibly off the UI
 * thread. Each of these methods posts a message to mHandler and then forwards the same event to
 * the optional mListener. The handler drives the views: what 0 restarts a timed progress count, -1
 * shows an error, and 2 shows success and closes after one second. The views are only looked up in
 * onCreate, so the dialog must be created before any message is handled.
 */
package com.sn.zdccard;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvivan.android.libary.nfcscreen.WriterListener;

public class TipDialog extends Dialog implements WriterListener {
    /**
     * Shared by the start message and the tick messages; it holds the value the next tick will
     * show.
     */
    private int mProgressStatus = 0;

    public RelativeLayout cancel_tv;
    private ProgressBar progressBar;
    public TextView content_tv;
    private ImageView iv_content;//图标内容

    public TextView tv_title;
    private Context mContext;

    private WriterListener mListener;

    private DialogInterface.OnClickListener listener;
    /**
     * Created without a Looper argument, so it runs on the thread that builds the dialog.
     * Worker-thread callbacks can therefore reach the views through it.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == -1) {
                /* 错误信息 */
                mProgressStatus = 0;
                progressBar.setVisibility(View.GONE);
                cancel_tv.setVisibility(View.VISIBLE);
                content_tv.setText((String) msg.obj);
            } else if (msg.what == 0) {
                mProgressStatus = 0;
                progressBar.setVisibility(View.VISIBLE);
                cancel_tv.setVisibility(View.VISIBLE);
                progressBar.setProgress(mProgressStatus);
                if (msg.obj != null) {
                    content_tv.setText((String) msg.obj);
                }
                mProgressStatus++;
                // Drops ticks still queued from an earlier write, then starts the tick chain; every
                // later tick reschedules itself until mProgressStatus reaches 90.
                mHandler.removeMessages(1);
                mHandler.sendEmptyMessageDelayed(1, 600);
            } else if (msg.what == 1) {
                // After the start message the counter is 1, and ticks come 600 ms apart. Each tick
                // shows the counter and adds one, so the ticks show 1, 2, ... 89. The chain stops
                // when the counter reaches 90, about 53 seconds after the start, and the bar stays
                // at 89 until success sets it to 100.
                progressBar.setProgress(mProgressStatus);
                mProgressStatus++;
                if (mProgressStatus < 90) {
                    mHandler.sendEmptyMessageDelayed(1, 600);
                }
            } else if (msg.what == 2) {
                progressBar.setProgress(100);
                tv_title.setText("刷屏成功");
                iv_content.setBackgroundDrawable(mContext.getDrawable(R.mipmap.success));
                //这边定时1s,让使用者看到成功状态再取消窗口
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // This runs as a queued callback, so calling dissmissProgress before the
                        // second has passed removes it.
                        dissmissProgress();
                    }
                }, 1000);
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Lets other code post the same what codes (-1, 0, 1, 2) to drive the dialog directly.
     */
    public Handler getmHandler() {
        return this.mHandler;
    }

    public TipDialog(Context context) {
        super(context, R.style.Dialog_Style);
        this.mContext = context;
        init();
    }

    public void setWriterListener(WriterListener listener) {
        this.mListener = listener;
    }

    public void setListener(DialogInterface.OnClickListener listener) {
        this.listener = listener;
    }

    private void init() {
        Window window = this.getWindow();
        window.setWindowAnimations(R.style.ActionSheetAnimation);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        // With both turned off, the shown code closes the dialog only through the cancel area or
        // the success timer.
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tip_dialog);

        content_tv = (TextView) findViewById(R.id.content_tv);
        progressBar = (ProgressBar) findViewById(R.id.pb);
        iv_content = (ImageView) findViewById(R.id.iv_content);
        tv_title = (TextView) findViewById(R.id.tv_title);
        cancel_tv = (RelativeLayout) findViewById(R.id.cancel);
        cancel_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dissmissProgress();
            }
        });
    }

    public void dissmissProgress() {
        mProgressStatus = 0;
        progressBar.setVisibility(View.GONE);
        cancel_tv.setVisibility(View.VISIBLE);
        // Clears any pending ticks and any pending success dismiss, so none of them touches the
        // views after dismiss.
        mHandler.removeCallbacksAndMessages(null);//取消当前消息队列
        dismiss();
    }

    @Override
    public void onError(int error, String errMsg) {
        // The view update is queued before the forwarded callback runs, and errMsg becomes the
        // text that is shown.
        Message message = new Message();
        message.what = -1;
        message.obj = errMsg;
        mHandler.sendMessage(message);
        if (mListener != null) {
            mListener.onError(error, errMsg);
        }
    }

    @Override
    public void onBeginWriter() {
        Log.d("TipDialog", "开始写入信息");
        Message message = new Message();
        message.what = 0;
        message.obj = "正在写入内容，请不要移动";
        mHandler.sendMessage(message);
        if (mListener != null) {
            mListener.onBeginWriter();
        }
    }

    @Override
    public void onSuccess() {
        Message message = new Message();
        message.what = 2;
        mHandler.sendMessage(message);
        if (mListener != null) {
            mListener.onSuccess();
        }
    }
}
