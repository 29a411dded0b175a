/*
 * Backs a list of audio files where each row shows a name, a mm:ss length and a checkbox, and
 * tapping the name opens a playback dialog. Ticking a row adds its AudioBean to the selection list
 * shared with the caller. It also updates the running count kept as an Integer tag on the
 * activity's btn_ok view, then sends message 513 with "increment", "count" and "audioSize" extras
 * to the UI handler. That tag must already hold an Integer before the first click, or the unboxing
 * cast throws. The playback dialog owns its own MediaPlayer and a once-a-second Timer, and only
 * its close button releases them.
 */
package com.veldatix.ebagteacher.selectmedia.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.veldatix.ebagteacher.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AudioAdapter extends BaseAdapter {

    private List<AudioBean> mAudios;

    private Context mContext;

    private Activity mActivity;

    /**
     * Replaced in the constructor by the caller's list, so additions and removals made here are
     * visible to the caller.
     */
    private ArrayList<AudioBean> mSelectedAudios = new ArrayList<AudioBean>();

    /**
     * Looked up again on every getView; its plain tag carries the selected count that both this
     * adapter and the activity read.
     */
    private Button btn_ok;

    private Handler mUIHandler;

    /**
     * Size of the most recently toggled file, shared across rows and sent with each toggle
     * message.
     */
    private long audioSize;

    /**
     * Both lists and the handler are kept as given, with no copying.
     */
    public AudioAdapter(Activity activity, Context context, List<AudioBean> audios,
            ArrayList<AudioBean> selectedAudios, Handler UIHandler) {
        this.mActivity = activity;
        this.mContext = context;
        this.mUIHandler = UIHandler;
        this.mSelectedAudios = selectedAudios;
        this.mAudios = audios;
    }

    @Override
    public int getCount() {
        return mAudios.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the file path string rather than the AudioBean itself.
        return mAudios.get(position).getFullPath();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are recycled, so views are found once per inflated row and cached in the ViewHolder
        // tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_audio, null);
            holder = new ViewHolder();
            holder.cbCheckBox = (CheckBox) convertView.findViewById(R.id.cb_audio);
            holder.tvAudoName = (TextView) convertView.findViewById(R.id.tv_AudioName);
            holder.tvAudioLength = (TextView) convertView.findViewById(R.id.tv_AudioLength);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.tvAudoName.setText(mAudios.get(position).getAudioName());
        final String audio_during = formatAudioLength(mAudios.get(position).getAudioLength());
        holder.tvAudioLength.setText(audio_during);

        btn_ok = (Button) mActivity.findViewById(R.id.btn_ok);

        final AudioBean tmpBean = mAudios.get(position);
        // The tick is reset from the selection on every bind, because a recycled row still shows
        // the previous row's state. AudioBean does not override equals, so contains matches by
        // object identity.
        if (mSelectedAudios.contains(tmpBean)) {
            holder.cbCheckBox.setChecked(true);
        } else {
            holder.cbCheckBox.setChecked(false);
        }

        final ViewHolder fianlHolder = holder;
        holder.cbCheckBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the time onClick runs, the checkbox has already toggled, so this is the new
                // state.
                boolean checked = fianlHolder.cbCheckBox.isChecked();
                // files over 10 MB cannot be uploaded
                if (tmpBean.getAudioSize() > 10485760L) {
                    new Builder(mActivity).setTitle(null).setMessage("\u6587\u4ef6\u5927\u4e8e10M\u4e86\uff0c\u65e0\u6cd5\u4e0a\u4f20")
                            .setPositiveButton("OK", null).show().setCancelable(false);
                    fianlHolder.cbCheckBox.setChecked(false);
                    return;
                }
                int count = (Integer) btn_ok.getTag();
                // Only a new tick is refused at the cap; unticking at the cap still passes through
                // to decrement.
                if (count == CommUtils.COUNT_MAX && checked) {
                    new Builder(mActivity).setTitle(null).setMessage("\u6700\u591a\u53ea\u80fd\u9009\u62e9" + CommUtils.COUNT_MAX + "\u4e2a\u6587\u4ef6")
                            .setPositiveButton("\u6211\u77e5\u9053\u4e86", null).show().setCancelable(false);
                    fianlHolder.cbCheckBox.setChecked(false);
                    return;
                }
                Message msg = mUIHandler.obtainMessage();
                Bundle bundle = new Bundle();

                if (checked) {
                    mSelectedAudios.add(tmpBean);
                    audioSize = mAudios.get(position).getAudioSize();

                    bundle.putBoolean("increment", true);
                    count++;
                } else {
                    mSelectedAudios.remove(tmpBean);
                    audioSize = mAudios.get(position).getAudioSize();

                    bundle.putBoolean("increment", false);
                    count--;
                }
                // The tag counter moves by one, while the "count" extra is taken from the list
                // size.
                btn_ok.setTag(count);

                bundle.putInt("count", mSelectedAudios.size());
                bundle.putLong("audioSize", audioSize);

                msg.setData(bundle);
                msg.what = 513;
                mUIHandler.sendMessage(msg);

            }
        });

        // Each tap builds a fresh dialog; these fields let the nested listeners share the views
        // and timer created below.
        holder.tvAudoName.setOnClickListener(new OnClickListener() {
            private SeekBar bar_audio;
            private Button btn_play;
            private TimerTask mTimerTask;
            private Timer mTimer;

            @Override
            public void onClick(View v) {
                Builder builder = new Builder(mContext);
                builder.setCancelable(false);
                // setContentView is applied after show(), once the dialog window exists, replacing
                // its default layout.
                final AlertDialog alertDailog = builder.create();
                alertDailog.show();
                Window window = alertDailog.getWindow();
                window.setContentView(R.layout.play_audio);

                TextView tv_name = (TextView) window.findViewById(R.id.tv_audio_name);
                tv_name.setText(mAudios.get(position).getAudioName());

                final TextView tv_time = (TextView) window.findViewById(R.id.tv_time_now);
                final TextView tvTotal = (TextView) window.findViewById(R.id.tv_time_total);

                tv_time.setText("00:00");
                tvTotal.setText("/" + audio_during);

                final MediaPlayer mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // A failed setDataSource or prepare is only logged, leaving the player unprepared.
                try {
                    Log.e("Gon", "path:" + mAudios.get(position).getFullPath());
                    mediaPlayer.setDataSource(mAudios.get(position).getFullPath());
                    mediaPlayer.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // bar_audio and btn_play are assigned further down, but before playback can start.
                // Completion rewinds and resets the UI so the next play begins at zero.
                mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mediaPlayer.seekTo(0);
                        bar_audio.setProgress(0);
                        tv_time.setText("00:00");
                        btn_play.setBackgroundResource(R.drawable.button_play);
                    }
                });

                // The dialog is not cancelable, so this is the only path that stops the timer and
                // releases the player.
                ImageButton iv_close = (ImageButton) window.findViewById(R.id.btn_close);
                iv_close.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mTimerTask.cancel();
                        mTimer.cancel();
                        mediaPlayer.release();
                        alertDailog.dismiss();
                    }
                });

                btn_play = (Button) window.findViewById(R.id.btn_play);
                btn_play.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // One button toggles between pause and start, with the icon showing the
                        // action the next press will take.
                        if (mediaPlayer.isPlaying()) {
                            btn_play.setBackgroundResource(R.drawable.button_play);
                            try {
                                mediaPlayer.pause();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            btn_play.setBackgroundResource(R.drawable.button_pause);
                            try {
                                mediaPlayer.start();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

                bar_audio = (SeekBar) window.findViewById(R.id.sb_audio);
                // The bar's range is in whole seconds, parsed back from the formatted text;
                // "03:25" gives 3 × 60 + 25 = 205.
                int max_bar_audio = (int) formatAudioLength(audio_during);
                bar_audio.setMax(max_bar_audio);
                bar_audio.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Converts bar seconds to milliseconds; 205 seeks to 205000.
                        mediaPlayer.seekTo(seekBar.getProgress() * 1000);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Fires for both user drags and timer updates; 65 becomes 65000 ms, shown
                        // as "01:05".
                        tv_time.setText(formatAudioLength(progress * 1000));
                    }
                });

                // progress is tracked in whole seconds
                Timer timer = mTimer = new Timer();
                // Runs on the Timer's thread and truncates milliseconds to seconds; 65400 ms sets
                // progress 65.
                mTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        int i = mediaPlayer.getCurrentPosition() / 1000;
                        bar_audio.setProgress(i);
                    }
                };
                // First run is immediate, then the task repeats every 1000 ms.
                timer.schedule(mTimerTask, 0, 1000);
            }
        });
        return convertView;
    }

    private static final class ViewHolder {
        TextView tvAudoName;
        TextView tvAudioLength;
        CheckBox cbCheckBox;
    }

    /**
     * Treats the value as milliseconds since the epoch and keeps only minutes and seconds; 125000
     * gives "02:05".
     */
    @SuppressLint("SimpleDateFormat")
    private String formatAudioLength(long audioLength) {
        SimpleDateFormat simpleFormat = new SimpleDateFormat("mm:ss");
        return simpleFormat.format(audioLength);
    }

    // parses "mm:ss" into seconds
    private long formatAudioLength(String audioLength) {
        // Expects exactly two numeric parts around a colon, as produced by the long overload
        // above.
        String[] split = audioLength.split(":");
        return Integer.parseInt(split[0]) * 60 + Integer.parseInt(split[1]);
    }
}
