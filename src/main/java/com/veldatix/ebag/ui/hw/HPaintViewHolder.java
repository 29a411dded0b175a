/*
 * Connects a drawing screen's buttons, two popup pickers and confirmation overlays to a
 * LinePaintView, and reports the screen's outcome to a close listener. The constructor looks up
 * every view by resource name and builds both popups hidden. setImage either gives a local path
 * straight to the paint view or downloads an http(s) url first and then gives it the downloaded
 * file. Clicks, focus changes, touches and the paint view's save and scale callbacks all arrive at
 * this one object, which tells them apart by comparing view ids. The done and show-original
 * buttons both save the canvas, and a flag set alongside the save is handed to the listener when
 * the paint view reports success.
 */
package com.veldatix.ebag.ui.hw;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.veldatix.commonlibrary.base.utils.DisplayUtil;
import com.veldatix.libs.http.HttpImageGet;
import com.veldatix.libs.http.ImgInfo;
import com.veldatix.libs.http.ImgManager;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The holder does not inflate its layout: the root view passed in must already contain every id
 * that initView looks up, since each lookup result is used without a null check.
 */
public class HPaintViewHolder implements View.OnClickListener, View.OnFocusChangeListener, View.OnTouchListener, ScaleView.OnSaveListener, ScaleView.OnScaleListener {

    private View mRootView;
    private Context  mContext;
    private String   packageName;
    private Resources resource;

    private String mOrigFileName;
    private String mEditFileName;

    private LinePaintView pView;
    private Button hpa_bt_hand;
    private Button hpa_bt_pen;
    private Button hpa_bt_panel;
    private Button hpa_bt_erase;
    private Button hpa_bt_trash;
    private Button hpa_bt_zoomin;
    private Button hpa_bt_zoomout;
    private View popViewColorAndWidth;
    private PopupWindow popWindowColorAndWidth;
    private ImageButton hpa_bt_c_black;
    private ImageButton hpa_bt_c_red;
    private ImageButton hpa_bt_c_yellow;
    private ImageButton hpa_bt_c_green;
    private ImageButton hpa_bt_c_blue;
    private ImageButton hpa_bt_c_purple;
    private ImageButton hpa_bt_w_1;
    private ImageButton hpa_bt_w_2;
    private ImageButton hpa_bt_w_3;

    private View popViewLine;
    private PopupWindow popWindowLine;
    private ImageButton hpa_bt_hline;
    private ImageButton hpa_bt_line;
    private ImageButton hpa_bt_dash;
    private ImageButton hpa_bt_wave;

    /**
     * Set only by destroy and checked by both show methods, so no popup can be opened after
     * teardown.
     */
    private boolean isDestroyed = false;
    private View hpa_ly_quit_dlg;
    private View hpa_ly_trash_dlg;
    private View hpa_ly_del_dlg;
    private ProgressBar hpa_pb_get_progress;

    /**
     * One ImgManager serves the holder's whole life; httpImageGet holds at most one download
     * because load calls recycle before starting the next, and loadRetries counts retries since
     * the last setImage.
     */
    private ImgManager imgManager;
    private HttpImageGet httpImageGet;
    private static final int MAX_LOAD_RETRIES = 3;
    private int loadRetries = 0;

    /**
     * Every view field is assigned here, so all other methods assume construction has finished;
     * both popups are created but not shown.
     */
    public HPaintViewHolder( Context context, View v ) {
        mContext = context;
        mRootView = v;
        packageName = mContext.getPackageName();
        resource = mContext.getResources();
        imgManager = new ImgManager( context );

        initView();
        initPopViewLine();
        initPopViewColorAndWidth();
    }

    /**
     * These helpers resolve resource ids by name at runtime against the app's own package, so
     * renaming a layout id or resource breaks the lookup without any compile error.
     */
    private int rid( String name ) {
        return resource.getIdentifier( name, "id", packageName );
    }
    private int rdimen ( String name ) {
        return resource.getIdentifier( name, "dimen", packageName );
    }
    private int rlayout( String name ) {
        return resource.getIdentifier( name, "layout", packageName );
    }
    private int rdrawable( String name ) {
        return resource.getIdentifier( name, "drawable", packageName );
    }

    /**
     * Does not close anything itself: it shows the quit confirmation overlay, and only a click on
     * hpa_bt_quit_ok reports the close to the listener.
     */
    public void close() {
        hidePopWindowLine();
        hidePopWindowColorAndWidth();
        hpa_ly_quit_dlg.setVisibility( View.VISIBLE );
    }

    /**
     * The listener is cleared before cancelling so that a stopped download has nothing in this
     * holder to call back; the field is then nulled so a second call does nothing.
     */
    public void recycle() {
        if( httpImageGet != null ) {
            httpImageGet.clearOnGetListener();
            httpImageGet.cancel( true );
            httpImageGet.stop();
            Debug.i( "httpGet=" + httpImageGet.hashCode() + ", cancel!!!" );
            httpImageGet = null;
        }
    }

    public void destroy() {
        recycle();
        isDestroyed = true;
        hidePopWindowColorAndWidth();
        hidePopWindowLine();
        pView.destroy();
    }

    /**
     * The url check is a case-sensitive prefix test, so any other string, including an uppercase
     * scheme, is treated as a local file path; resetting loadRetries gives each call its own retry
     * budget.
     */
    public void setImage( String originFileName, String saveFileName ) {
        mOrigFileName = originFileName;
        mEditFileName = saveFileName;
        if( originFileName.startsWith( "http://" ) || originFileName.startsWith( "https://" ) ) {
            loadRetries = 0;
            load( originFileName );
        } else {
            pView.setImageFileName( originFileName, saveFileName );
        }
    }

    /**
     * Registers a one-element JSON array holding just this url with imgManager, then fetches the
     * matching ImgInfo; a JSONException is only printed, and the lookup still runs afterwards.
     */
    private void load( final String url ) {
        recycle();
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put( "url", url );
            JSONArray jsonArray = new JSONArray();
            jsonArray.put( jsonObj );
            imgManager.setData( jsonArray.toString() );
        } catch ( JSONException e ) {
            e.printStackTrace();
        }
        ImgInfo imgInfo = imgManager.getItem( url );
        httpImageGet = new HttpImageGet( mContext, imgManager, imgInfo, 10, 560, mRootView );
        httpImageGet.setOnGetListener( new HttpImageGet.OnGetResultListener() {

            @Override
            public void onSuccess( View arg0, ImgInfo imgInfo ) {
                // The download result replaces the url as the source; if the caller passed no save
                // name, or passed the same url for both, the downloaded file also becomes the edit
                // target. Example: setImage(u, u) leaves both names equal to imgInfo.fileName.
                mOrigFileName = imgInfo.fileName;
                if( mEditFileName == null || url.equals( mEditFileName ) ) {
                    mEditFileName = mOrigFileName;
                }
                pView.setImageFileName( mOrigFileName, mEditFileName );
                if( hpa_pb_get_progress != null ) { // 隐藏进度条
                    hpa_pb_get_progress.setVisibility( View.GONE );
                }
            }

            @Override
            public void onProgress( View arg0, Integer arg1, Integer arg2, Integer time1, Integer time2) {
                Debug.i( "remainTime=" + time2 + ", totalTime=" + time1 );
            }

            @Override
            public void onPreExec( View arg0 ) {
                Debug.i();
                if( hpa_pb_get_progress != null ) { // 显示进度条
                    hpa_pb_get_progress.setVisibility( View.VISIBLE );
                }
            }

            @Override
            public void onError( View arg0, String arg1 ) {
                Debug.i();
                // An error starts a fresh load of the same url, up to MAX_LOAD_RETRIES times per
                // setImage call; after that the progress bar is hidden and no further load runs.
                if( loadRetries < MAX_LOAD_RETRIES ) {
                    // With MAX_LOAD_RETRIES at 3, errors on the first three attempts each start a
                    // reload, so at most four downloads run per setImage call and the fourth error
                    // reaches the else branch.
                    loadRetries++;
                    load( url ); // 重试
                } else if( hpa_pb_get_progress != null ) {
                    hpa_pb_get_progress.setVisibility( View.GONE );
                }
            }

            @Override
            public void onBackgroundPreExec() {
                Debug.i();
            }
        });
        // From Honeycomb on, plain execute() runs AsyncTasks one after another, so the thread pool
        // executor is chosen to keep this download from waiting behind other tasks.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            httpImageGet.execute();
        } else {
            httpImageGet.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
        }
    }


    private void initView(){
        // The holder registers itself for the paint view's touch, save and scale callbacks, which
        // arrive in onTouch, onSaveSuccess, onSaveFailure, onSaving and onScale.
        pView = (LinePaintView) mRootView.findViewById( rid( "pv_lineView" ) );
        pView.setOnTouchListener( this );
        pView.setOnSaveLinstener( this );
        pView.setOnScaleListener( this );
        hpa_pb_get_progress = (ProgressBar) mRootView.findViewById( rid( "hpa_pb_get_progress" ) );

        hpa_bt_hand = (Button) mRootView.findViewById( rid( "hpa_bt_hand" ) );
        hpa_bt_pen = (Button) mRootView.findViewById( rid( "hpa_bt_pen" ) );
        hpa_bt_panel = (Button) mRootView.findViewById( rid( "hpa_bt_panel" ) );
        hpa_bt_erase = (Button) mRootView.findViewById( rid( "hpa_bt_erase" ) );
        hpa_bt_trash = (Button) mRootView.findViewById( rid( "hpa_bt_trash" ) );
        hpa_bt_hand.setOnClickListener( this );
        hpa_bt_pen.setOnClickListener( this );
        hpa_bt_panel.setOnClickListener( this );
        hpa_bt_erase.setOnClickListener( this );
        hpa_bt_trash.setOnClickListener( this );
        // Focus is requested before any focus listener is attached, so this first focus change
        // does not run onFocusChange and does not open the line popup.
        hpa_bt_pen.requestFocus(); // 笔按钮先获得焦点
        hpa_bt_hand.setOnFocusChangeListener( this );
        hpa_bt_pen.setOnFocusChangeListener( this );
        hpa_bt_erase.setOnFocusChangeListener( this );

        // The starting pen width uses PEN_W_1, the same value width button 1 sets, so the width
        // popup highlights that button on first opening; the erase width is 40dp converted to
        // pixels.
        pView.editOnOrig( false ); // 不保存到原图文件夹
        pView.fillScreenWidth( false );
        pView.fillScreenHeight( false );
        pView.antiAlias( true );
        pView.setColor( Color.BLACK );
        pView.setPenWidth( dimen( rdimen( "PEN_W_1" ) ) );
        pView.setEraseWidth( DisplayUtil.dip2px( mContext, 40 ) );
        pView.setMode( 2 ); // 笔模式
        pView.setScrollbarFadingEnabled( false ); // 滚动时，显示滚动条


        hpa_ly_trash_dlg = mRootView.findViewById( rid( "hpa_ly_trash_dlg" ) );
        // onTouch consumes every touch on the trash and quit overlays, so touches do not reach the
        // views beneath them while they are visible.
        hpa_ly_trash_dlg.setOnTouchListener( this );
        mRootView.findViewById( rid( "hpa_bt_trash_ok" ) ).setOnClickListener( this );
        mRootView.findViewById( rid( "hpa_bt_trash_cancel" ) ).setOnClickListener( this );

        hpa_ly_quit_dlg = mRootView.findViewById( rid( "hpa_ly_quit_dlg" ) );
        hpa_ly_quit_dlg.setOnTouchListener( this );
        mRootView.findViewById( rid( "hpa_bt_quit_ok" ) ).setOnClickListener( this );
        mRootView.findViewById( rid( "hpa_bt_quit_cancel" ) ).setOnClickListener( this );
        mRootView.findViewById( rid( "hpa_bt_win_close" ) ).setOnClickListener( this );
        mRootView.findViewById( rid( "hpa_bt_done" ) ).setOnClickListener( this );
        mRootView.findViewById( rid( "hpa_bt_show_orig" ) ).setOnClickListener( this );
        hpa_bt_zoomout = (Button) mRootView.findViewById( rid( "hpa_bt_zoomout" ) );
        hpa_bt_zoomout.setOnClickListener( this );
        hpa_bt_zoomin = (Button) mRootView.findViewById( rid( "hpa_bt_zoomin" ) );
        hpa_bt_zoomin.setOnClickListener( this );

        mRootView.findViewById( rid( "hpa_bt_del_img" ) ).setOnClickListener( this );
        mRootView.findViewById( rid( "hpa_bt_del_ok" ) ).setOnClickListener( this );
        mRootView.findViewById( rid( "hpa_bt_del_cancel" ) ).setOnClickListener( this );
        hpa_ly_del_dlg = mRootView.findViewById( rid( "hpa_ly_del_dlg" ) );
    }

    /**
     * Returns the dimension in pixels as a float; configPopWindowColorAndWidthButton compares it
     * with ==, so setting a width and matching it must both read the same resource.
     */
    private float dimen( int id ) {
        return mContext.getResources().getDimension( id );
    }
    
    private void initPopViewColorAndWidth() {
        popViewColorAndWidth = View.inflate( mContext, rlayout( "layout_hpa_pop_color" ), null );
        // 266 by 93 dp and not focusable; being outside-touchable lets the window react to touches
        // outside its own bounds.
        popWindowColorAndWidth = new PopupWindow( popViewColorAndWidth,
                DisplayUtil.dip2px( mContext, 266 ),
                DisplayUtil.dip2px( mContext, 93 ), false );
        popWindowColorAndWidth.setOutsideTouchable( true );

        hpa_bt_c_black = (ImageButton) popViewColorAndWidth.findViewById( rid( "hpa_bt_c_black" ) );
        hpa_bt_c_red = (ImageButton) popViewColorAndWidth.findViewById( rid( "hpa_bt_c_red" ) );
        hpa_bt_c_yellow = (ImageButton) popViewColorAndWidth.findViewById( rid( "hpa_bt_c_yellow" ) );
        hpa_bt_c_green = (ImageButton) popViewColorAndWidth.findViewById( rid( "hpa_bt_c_green" ) );
        hpa_bt_c_blue = (ImageButton) popViewColorAndWidth.findViewById( rid( "hpa_bt_c_blue" ) );
        hpa_bt_c_purple = (ImageButton) popViewColorAndWidth.findViewById( rid( "hpa_bt_c_purple" ) );
        hpa_bt_c_black.setOnClickListener( this );
        hpa_bt_c_red.setOnClickListener( this );
        hpa_bt_c_yellow.setOnClickListener( this );
        hpa_bt_c_green.setOnClickListener( this );
        hpa_bt_c_blue.setOnClickListener( this );
        hpa_bt_c_purple.setOnClickListener( this );

        hpa_bt_w_1 = (ImageButton) popViewColorAndWidth.findViewById( rid( "hpa_bt_w_1" ) );
        hpa_bt_w_2 = (ImageButton) popViewColorAndWidth.findViewById( rid( "hpa_bt_w_2" ) );
        hpa_bt_w_3 = (ImageButton) popViewColorAndWidth.findViewById( rid( "hpa_bt_w_3" ) );
        hpa_bt_w_1.setOnClickListener( this );
        hpa_bt_w_2.setOnClickListener( this );
        hpa_bt_w_3.setOnClickListener( this );
    }

    private void configPopWindowColorAndWidthButton() {
        // The int literals here must match those set in onClick, or the chosen colour will not be
        // highlighted; any other colour takes the default branch, which clears every colour
        // highlight.
        switch( pView.getColor() ) {
        case Color.BLACK: changePopWindowColorButtonBG( hpa_bt_c_black ); break;
        case -58854: changePopWindowColorButtonBG( hpa_bt_c_red ); break;
        case -13312: changePopWindowColorButtonBG( hpa_bt_c_yellow ); break;
        case -13395712: changePopWindowColorButtonBG( hpa_bt_c_green ); break;
        case -16738854: changePopWindowColorButtonBG( hpa_bt_c_blue ); break;
        case -6723841: changePopWindowColorButtonBG( hpa_bt_c_purple ); break;
        default: changePopWindowColorButtonBG( null );
        }
        // If the width matches none of the three resources, no branch runs and the width buttons
        // keep whatever highlight they had before.
        float pw = pView.getPenWidth();
        if( pw == dimen( rdimen( "PEN_W_1" ) ) ) {
            changePopWindowWidthButtonBG( hpa_bt_w_1 );
        } else if( pw == dimen( rdimen( "PEN_W_2" ) ) ) {
            changePopWindowWidthButtonBG( hpa_bt_w_2 );
        } else if( pw == dimen( rdimen( "PEN_W_3" ) ) ) {
            changePopWindowWidthButtonBG( hpa_bt_w_3 );
        }
    }

    /**
     * All six buttons are reset first so only one can be highlighted; passing null leaves none
     * highlighted.
     */
    private void changePopWindowColorButtonBG( ImageButton v ) {
        hpa_bt_c_black.setBackgroundColor( Color.TRANSPARENT );
        hpa_bt_c_red.setBackgroundColor( Color.TRANSPARENT );
        hpa_bt_c_yellow.setBackgroundColor( Color.TRANSPARENT );
        hpa_bt_c_green.setBackgroundColor( Color.TRANSPARENT );
        hpa_bt_c_blue.setBackgroundColor( Color.TRANSPARENT );
        hpa_bt_c_purple.setBackgroundColor( Color.TRANSPARENT );
        if( v != null ) {
            v.setBackgroundResource( rdrawable( "hpa_bg_button" ) );
        }
    }

    private void changePopWindowWidthButtonBG( ImageButton v ) {
        hpa_bt_w_1.setBackgroundColor( Color.TRANSPARENT );
        hpa_bt_w_2.setBackgroundColor( Color.TRANSPARENT );
        hpa_bt_w_3.setBackgroundColor( Color.TRANSPARENT );
        if( v != null ) {
            v.setBackgroundResource( rdrawable( "hpa_bg_button" ) );
        }
    }

    private void showPopWindowColorAndWidth( View parent, int x, int y ) {
        // Highlights are refreshed on every call, even when the popup is already showing and is
        // not reopened.
        configPopWindowColorAndWidthButton();
        if( !popWindowColorAndWidth.isShowing() && !isDestroyed ) {
            popWindowColorAndWidth.showAsDropDown( parent, x, y );
        }
    }

    private void hidePopWindowColorAndWidth() {
        if( popWindowColorAndWidth.isShowing() ) {
            popWindowColorAndWidth.dismiss();
        }
    }

    private void initPopViewLine() {
        popViewLine = View.inflate( mContext, rlayout( "layout_hpa_pop_line" ), null );
        popWindowLine = new PopupWindow( popViewLine,
                DisplayUtil.dip2px( mContext, 186 ),
                DisplayUtil.dip2px( mContext, 61 ), false );
        // This popup is not outside-touchable; it is hidden by explicit calls, from touches on the
        // paint view, other buttons and the pen button losing focus.
        popWindowLine.setOutsideTouchable( false );

        hpa_bt_hline = (ImageButton) popViewLine.findViewById( rid( "hpa_bt_hline" ) );
        hpa_bt_line = (ImageButton) popViewLine.findViewById( rid( "hpa_bt_line" ) );
        hpa_bt_dash = (ImageButton) popViewLine.findViewById( rid( "hpa_bt_dash" ) );
        hpa_bt_wave = (ImageButton) popViewLine.findViewById( rid( "hpa_bt_wave" ) );
        hpa_bt_hline.setOnClickListener( this );
        hpa_bt_line.setOnClickListener( this );
        hpa_bt_dash.setOnClickListener( this );
        hpa_bt_wave.setOnClickListener( this );
    }

    private void changePopWindowLineButtonBG( ImageButton v ) {
        hpa_bt_hline.setBackgroundColor( Color.TRANSPARENT );
        hpa_bt_line.setBackgroundColor( Color.TRANSPARENT );
        hpa_bt_dash.setBackgroundColor( Color.TRANSPARENT );
        hpa_bt_wave.setBackgroundColor( Color.TRANSPARENT );
        if( v != null ) {
            v.setBackgroundResource( rdrawable( "hpa_bg_button" ) );
        }
    }

    private void showPopWindowLine( View parent, int x, int y ) {
        // Unlike the colour popup, highlights are refreshed only when the window is about to open.
        if( !popWindowLine.isShowing() && !isDestroyed ) {
            configPopWindowLineButton();
            popWindowLine.showAsDropDown( parent, x, y );
        }
    }

    private void hidePopWindowLine() {
        if( popWindowLine.isShowing() ) {
            popWindowLine.dismiss();
        }
    }

    private void configPopWindowLineButton() {
        // The edit types map to buttons exactly as in onClick (4 hline, 5 line, 7 dash, 6 wave)
        // and also restyle the pen button; the default clears the popup highlight but leaves the
        // pen button's background as it was.
        switch( pView.getEditType() ) {
        case 4:
            changePopWindowLineButtonBG( hpa_bt_hline );
            hpa_bt_pen.setBackgroundResource( rdrawable( "hpa_bt_hline" ) );
            break;
        case 5:
            changePopWindowLineButtonBG( hpa_bt_line );
            hpa_bt_pen.setBackgroundResource( rdrawable( "hpa_bt_line" ) );
            break;
        case 7:
            changePopWindowLineButtonBG( hpa_bt_dash );
            hpa_bt_pen.setBackgroundResource( rdrawable( "hpa_bt_dash" ) );
            break;
        case 6:
            changePopWindowLineButtonBG( hpa_bt_wave );
            hpa_bt_pen.setBackgroundResource( rdrawable( "hpa_bt_wave" ) );
            break;
        default:
            changePopWindowLineButtonBG( null );
            break;
        }
    }

    /**
     * Starts at 0, becomes 1 after a done click and 0 again after a show-original click;
     * onSaveSuccess passes it on, so it reflects the button that started the most recent save.
     */
    private int is_done = 0;
    @Override
    public void onClick( View v ) {
        // Ids are resolved by name at each comparison and the first matching branch wins; a view
        // whose id matches no name falls through the whole chain and nothing happens.
        int btId = v.getId();
        if( btId == rid( "hpa_bt_panel" ) ) {
            hidePopWindowLine();
            Debug.i( "DisplayUtil.dip2px(mContext, -170)=" + DisplayUtil.dip2px( mContext, -170f ) );
            // The offsets -113dp and -125dp are passed to showAsDropDown and position the popup
            // relative to the panel button.
            showPopWindowColorAndWidth( v, DisplayUtil.dip2px( mContext, -113f ), DisplayUtil.dip2px( mContext, -125f ) );
        } else if( btId == rid( "hpa_bt_trash" ) ) {
            hidePopWindowLine();
            hidePopWindowColorAndWidth();
            hpa_ly_trash_dlg.setVisibility( View.VISIBLE );
        } else if( btId == rid( "hpa_bt_trash_ok" ) ) {
            hpa_ly_trash_dlg.setVisibility( View.GONE );
            pView.clear(); // 清空所有绘制项
        } else if( btId == rid( "hpa_bt_trash_cancel" ) ) {
            hpa_ly_trash_dlg.setVisibility( View.GONE );
        } else if( btId == rid( "hpa_bt_pen" ) ) {
            hidePopWindowColorAndWidth();
            // Selecting the pen restores mode 2 but keeps the current edit type; the line popup
            // then shows that type highlighted.
            pView.setMode( 2 );
            showPopWindowLine( v, DisplayUtil.dip2px( mContext, -73f ), DisplayUtil.dip2px( mContext, -100f ) );
        } else if( btId == rid( "hpa_bt_hline" ) ) {
            changePopWindowLineButtonBG( hpa_bt_hline );
            hpa_bt_pen.setBackgroundResource( rdrawable( "hpa_bt_hline" ) );
            pView.setEditType( 4 );
        } else if( btId == rid( "hpa_bt_line" ) ) {
            changePopWindowLineButtonBG( hpa_bt_line );
            hpa_bt_pen.setBackgroundResource( rdrawable( "hpa_bt_line" ) );
            pView.setEditType( 5 );
        } else if( btId == rid( "hpa_bt_dash" ) ) {
            changePopWindowLineButtonBG( hpa_bt_dash );
            hpa_bt_pen.setBackgroundResource( rdrawable( "hpa_bt_dash" ) );
            pView.setEditType( 7 );
        } else if( btId == rid( "hpa_bt_wave" ) ) {
            changePopWindowLineButtonBG( hpa_bt_wave );
            hpa_bt_pen.setBackgroundResource( rdrawable( "hpa_bt_wave" ) );
            pView.setEditType( 6 );
        } else if( btId == rid( "hpa_bt_c_black" ) ) {
            changePopWindowColorButtonBG( hpa_bt_c_black );
            pView.setColor( Color.BLACK );
        } else if( btId == rid( "hpa_bt_c_red" ) ) {
            changePopWindowColorButtonBG( hpa_bt_c_red );
            pView.setColor( -58854 );
        } else if( btId == rid( "hpa_bt_c_yellow" ) ) {
            changePopWindowColorButtonBG( hpa_bt_c_yellow );
            pView.setColor( -13312 );
        } else if( btId == rid( "hpa_bt_c_green" ) ) {
            changePopWindowColorButtonBG( hpa_bt_c_green );
            pView.setColor( -13395712 );
        } else if( btId == rid( "hpa_bt_c_blue" ) ) {
            changePopWindowColorButtonBG( hpa_bt_c_blue );
            pView.setColor( -16738854 );
        } else if( btId == rid( "hpa_bt_c_purple" ) ) {
            changePopWindowColorButtonBG( hpa_bt_c_purple );
            pView.setColor( -6723841 );
        } else if( btId == rid( "hpa_bt_w_1" ) ) {
            changePopWindowWidthButtonBG( hpa_bt_w_1 );
            pView.setPenWidth( dimen( rdimen( "PEN_W_1" ) ) );
        } else if( btId == rid( "hpa_bt_w_2" ) ) {
            changePopWindowWidthButtonBG( hpa_bt_w_2 );
            pView.setPenWidth( dimen( rdimen( "PEN_W_2" ) ) );
        } else if( btId == rid( "hpa_bt_w_3" ) ) {
            changePopWindowWidthButtonBG( hpa_bt_w_3 );
            pView.setPenWidth( dimen( rdimen( "PEN_W_3" ) ) );
        } else if( btId == rid( "hpa_bt_win_close" ) ) {
            close();
        } else if( btId == rid( "hpa_bt_quit_ok" ) ) { // 关闭批注窗口
            if( onCloseListener != null ) {
                // Reports the close without saving: no file name, the source image kept, and 1 as
                // the third argument.
                onCloseListener.onClose( null, false, 1 );
            }
        } else if( btId == rid( "hpa_bt_quit_cancel" ) ) {
            hpa_ly_quit_dlg.setVisibility( View.INVISIBLE );
        } else if( btId == rid( "hpa_bt_done" ) ) { // 保存批注
            // Falls back to internal cache when external cache is unavailable; the fixed name
            // means each save overwrites the previous hpaSave.png, and the result arrives later
            // through onSaveSuccess rather than here.
            File sdCard = mContext.getExternalCacheDir();
            if ( sdCard == null ) {
                sdCard = mContext.getCacheDir();
            }
            pView.saveCanvasAsFile( sdCard.getAbsolutePath() + "/hpaSave.png" );
            is_done = 1;
        } else if( btId == rid( "hpa_bt_zoomout" ) ) { // 缩小
            // Each click scales by a fixed factor, so two zoom-in clicks give 1.1 × 1.1 = 1.21 of
            // the starting size if the paint view accepts both; onScale then enables or disables
            // the zoom buttons.
            pView.scale( 0.9f );
        } else if( btId == rid( "hpa_bt_zoomin" ) ) { // 放大
            pView.scale( 1.1f );
        } else if( btId == rid( "hpa_bt_del_img" ) ) {
            hpa_ly_del_dlg.setVisibility( View.VISIBLE );
        } else if( btId == rid( "hpa_bt_del_ok" ) ) {
            // Same as quit, except the second argument asks the listener to delete the image
            // source.
            if( onCloseListener != null ) {
                onCloseListener.onClose( null, true, 1 ); // 删除图片、退出
            }
            hpa_ly_del_dlg.setVisibility( View.GONE );
        } else if ( btId == rid( "hpa_bt_del_cancel" ) ) {
            hpa_ly_del_dlg.setVisibility( View.GONE );
        } else if( btId == rid( "hpa_bt_show_orig" ) ) { // 显示原图
            // Does the same save as the done button; only is_done differs, set to 0 so the
            // listener can tell the two cases apart.
            File sdCard = mContext.getExternalCacheDir();
            if ( sdCard == null ) {
                sdCard = mContext.getCacheDir();
            }
            pView.saveCanvasAsFile( sdCard.getAbsolutePath() + "/hpaSave.png" );
            is_done=0;
        }
    }

    @Override
    public void onFocusChange( View v, boolean hasFocus ) {
        // Any focus change on the three tool buttons closes the colour popup first.
        hidePopWindowColorAndWidth();
        int btId = v.getId();
        if( btId == rid( "hpa_bt_hand" ) ) { // 手势
            if( hasFocus ) {
                hidePopWindowLine();
                hidePopWindowColorAndWidth();
                pView.setMode( 1 );
                // performClick sends the event through onClick; for the pen button that branch
                // sets mode 2 and opens the line popup, so gaining focus and clicking behave the
                // same.
                v.performClick();
            }
        } else if( btId == rid( "hpa_bt_pen" ) ) { // 笔
            if( hasFocus ) {
                hidePopWindowColorAndWidth();
                v.performClick();
            } else {
                // Losing pen focus closes the line popup, which is not outside-touchable and would
                // otherwise stay open.
                hidePopWindowLine();
            }
        } else if( btId == rid( "hpa_bt_erase" ) ) { // 橡皮擦
            if( hasFocus ) {
                hidePopWindowLine();
                hidePopWindowColorAndWidth();
                pView.setMode( 3 );
                v.performClick();
            }
        }
    }

    @Override
    public void onScale( boolean scaleSuccess, int scaleState ) {
        Debug.i( "success=" + scaleSuccess + ", zoom=" + scaleState );
        if( scaleState == 0 ) {
            if( !scaleSuccess ) {
                hpa_bt_zoomin.setEnabled( false );
            }
            hpa_bt_zoomout.setEnabled( true );
        }
        if( scaleState == 1 ) {
            if( !scaleSuccess ) {
                hpa_bt_zoomout.setEnabled( false );
            }
            hpa_bt_zoomin.setEnabled( true );
        }
    }

    @Override
    public boolean onTouch( View v, MotionEvent event ) {
        int vid = v.getId();
        if( vid == rid( "pv_lineView" ) ) { // 画板
            hidePopWindowLine();
            hidePopWindowColorAndWidth();
            return false;
        }
        if( vid == rid( "hpa_ly_trash_dlg" ) ) {
            return true; // 消耗点击事件
        }
        if( vid == rid( "hpa_ly_quit_dlg" ) ) {
            return true; // 消耗点击事件
        }
        return false;
    }

    private OnCloseListener onCloseListener;
    public void setOnCloseListener( OnCloseListener onCloseListener ) {
        this.onCloseListener = onCloseListener;
    }

    /**
     * editFileName is null for quit and delete and is the saved file after a successful save;
     * is_done carries 1 for quit and delete and the holder's flag after a save.
     */
    public interface OnCloseListener {
        void onClose( String editFileName, boolean deleteImageSource, int is_done);
    }

    /**
     * 保存成功的回调方法
     */
    @Override
    public void onSaveSuccess( String finalFileName ) {
        // Called by the paint view once a save finishes; the listener, not this holder, decides
        // what a done versus show-original result means.
        if( onCloseListener != null ) {
            onCloseListener.onClose( finalFileName, false, is_done );
        }
    }

    /**
     * A failed save does nothing, so the listener is not called and the screen stays open.
     */
    @Override
    public void onSaveFailure( String error ) {
    }

    @Override
    public void onSaving() {
    	
    }
}
