/*
 * Builds an SDK header bar from the custom_actionbar layout and restyles it for either the message
 * list or the message detail screen. The constructors inflate the layout and load localized
 * default texts. setHeader_id then applies the background, the back button, the title and, on the
 * detail screen only, the open-URL button. Each styling step reads the HeaderDto and the
 * header-change flag afresh from PushSDKManager, so calling setHeader_id again picks up changed
 * settings.
 */
package jp.co.garvebex.sdk.push.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.garvebex.sdk.push.PushSDKManager;
import jp.co.garvebex.sdk.push.R;
import jp.co.garvebex.sdk.push.model.header.BackgroundDto;
import jp.co.garvebex.sdk.push.model.header.HeaderDto;
import jp.co.garvebex.sdk.push.model.header.ItemButtonDto;

/**
 * Display the Header view
 */
public class HeaderView extends LinearLayout {

    /**
     * Current list header id
     */
    public final static int HEADER_LIST = 0;
    /**
     * Current detail header id
     */
    public final static int HEADER_DETAIL = 1;

    /**
     * Inflated action bar; the title, the two buttons and the background container are looked up
     * inside it by id.
     */
    private ViewGroup root;
    private TextView txtLeft, txtRight, txtTitle;
    private ViewGroup gr_content;

    /**
     * id set header
     */
    private int header_id = HEADER_LIST;

    /**
     * Listeners are stored here only when setOnClick runs while the matching text view is still
     * null; init attaches any stored listener that is non-null.
     */
    private View.OnClickListener onLeft;
    private View.OnClickListener onRight;

    /**
     * Default texts from the app's resources, used instead of the DTO texts when PushSDKManager's
     * header-change flag is false.
     */
    String messageListText;
    String messageDetailText;
    String backText;
    String openUrlText;

    /**
     * Both constructors run init before loading the strings, which is fine because init does not
     * read them.
     */
    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

        // get resource language text
        messageListText = context.getString(R.string.sdk_message_list_text);
        messageDetailText = context.getString(R.string.sdk_message_detail_title_text);
        backText = context.getString(R.string.sdk_back_text);
        openUrlText = context.getString(R.string.sdk_open_url_text);
    }

    public HeaderView(Context context) {
        super(context);
        init(context);

        // get resource language text
        messageListText = context.getString(R.string.sdk_message_list_text);
        messageDetailText = context.getString(R.string.sdk_message_detail_title_text);
        backText = context.getString(R.string.sdk_back_text);
        openUrlText = context.getString(R.string.sdk_open_url_text);
    }

    /**
     * Khoi tao Custom Header
     */
    private View init(Context context) {
        // The wrapper spans the full width and takes the height of the inflated bar.
        LinearLayout ln = new LinearLayout(context);
        ln.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(ln);

        // Inflating with attachToRoot false still gives layout params from ln, and the next line
        // adds the view once; passing true as well would add it twice.
        root = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.custom_actionbar, ln, false);
        ln.addView(root);

        this.txtLeft = (TextView) root.findViewById(R.id.btn_back);
        this.txtTitle = (TextView) root.findViewById(R.id.tv_title);
        this.txtRight = (TextView) root.findViewById(R.id.btn_header_right);// open URL button
        this.gr_content = (ViewGroup) root.findViewById(R.id.gr_content);//Background-content
        if (onLeft != null) this.txtLeft.setOnClickListener(onLeft);
        if (onRight != null) this.txtRight.setOnClickListener(onRight);

        return root;
    }

    /**
     * A null listener is passed straight to setOnClickListener, which clears any earlier click
     * handling on that button.
     */
    public void setOnClick(View.OnClickListener onLeft, View.OnClickListener onRight) {
        if (txtLeft != null)
            txtLeft.setOnClickListener(onLeft);
        else
            this.onLeft = onLeft;

        if (txtRight != null)
            txtRight.setOnClickListener(onRight);
        else
            this.onRight = onRight;
    }

    /**
     * Called when set header
     */
    public void setHeader_id(int id) {
        // The background and back button are styled first, then the title and the right button for
        // the chosen mode.
        header_id = id;
        settingHeader();
        settingButtonBack();

        boolean isCustomHeader = PushSDKManager.getFlagHeaderChange();

        // Any id other than HEADER_LIST, not only HEADER_DETAIL, selects the detail branch.
        if (header_id == HEADER_LIST) {
            if (txtTitle != null) {
                // Without a HeaderDto, the title falls back to the resource string and its text
                // color is left unchanged.
                if (getHeaderDto() != null) {
                    if (isCustomHeader) {
                        txtTitle.setText(getHeaderDto().title.getTextList());
                    } else {
                        txtTitle.setText(messageListText);
                    }

                    txtTitle.setTextColor(getHeaderDto().title.getParserColor());
                } else {
                    txtTitle.setText(R.string.sdk_message_list_text);
                }
            }

            if (txtRight != null) {
                // The list screen hides the open-URL button entirely.
                txtRight.setVisibility(GONE);
            }

        } else {
            if (txtTitle != null) {
                if (txtTitle != null) {
                    if (getHeaderDto() != null) {
                        if (isCustomHeader) {
                            txtTitle.setText(getHeaderDto().title.getTextDetail());
                        } else {
                            txtTitle.setText(messageDetailText);
                        }
                        txtTitle.setTextColor(getHeaderDto().title.getParserColor());
                    } else {
                        txtTitle.setText(R.string.sdk_message_detail_title_text);
                    }
                }
            }

            if (txtRight != null) {
                txtRight.setVisibility(VISIBLE);
                // Styling is applied only after the button has been made visible, so the detail
                // screen shows it even if it has no open_url configuration.
                settingButtonOpenURL();
            }
        }
    }

    /**
     * Not cached; each call returns whatever PushSDKManager holds at that moment.
     */
    public HeaderDto getHeaderDto() {
        return PushSDKManager.getParamHeader();
    }

    /**
     * Setting header
     */
    private void settingHeader() {
        if (getHeaderDto() == null) return;

        BackgroundDto bg = getHeaderDto().background;
        if (bg == null) return;
        ViewGroup.LayoutParams params = gr_content.getLayoutParams();
        // The DTO height is in dp and is converted to pixels, for example 50 dp at density 2.0
        // gives 100 px.
        params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bg.getHeight(), getResources().getDisplayMetrics());
        gr_content.setLayoutParams(params);
        // set background
        Bitmap bmp = bg.getParserImage(getContext());
        // A decodable background image takes priority; otherwise the parsed color fills the
        // container.
        if (bmp != null) {
            Drawable drawable = new BitmapDrawable(getResources(), bmp);
            // setBackground exists from API 16, and older devices use the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                gr_content.setBackground(drawable);
            } else {
                gr_content.setBackgroundDrawable(drawable);
            }
        } else {
            gr_content.setBackgroundColor(bg.getParserColor());
        }

    }

    /**
     * Setting button back in HeaderView
     */
    public void settingButtonBack() {

        boolean isCustomHeader = PushSDKManager.getFlagHeaderChange();
        if (getHeaderDto() == null) return;
        ItemButtonDto back = null;

        if (getHeaderDto().button != null)
            back = getHeaderDto().button.back;


        // Without a back button configuration, txtLeft keeps whatever text, visibility and
        // background it already has.
        if (back == null || txtLeft == null) return;

        if (back.getVisibility()) {
            txtLeft.setVisibility(VISIBLE);
            if (isCustomHeader)
                txtLeft.setText(back.getText());
            else txtLeft.setText(backText);
            // The DTO color applies to both the custom text and the default backText.
            txtLeft.setTextColor(back.getParserColor());
            Bitmap bm = back.getParserImage(getContext());
            if (bm != null) {
                Drawable drawable = new BitmapDrawable(getResources(), bm);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    txtLeft.setBackground(drawable);
                } else {
                    txtLeft.setBackgroundDrawable(drawable);
                }
            } else {
                // Transparent clears any image set by an earlier call when the new configuration
                // has none.
                txtLeft.setBackgroundResource(android.R.color.transparent);
            }
        } else {
            txtLeft.setVisibility(GONE);
        }

    }

    /**
     * Setting open URL button in HeaderDetail
     */
    public void settingButtonOpenURL() {

        boolean isCustomHeader = PushSDKManager.getFlagHeaderChange();
        if (getHeaderDto() == null) return;

        ItemButtonDto open_url = null;
        if (getHeaderDto().button != null)
            open_url = getHeaderDto().button.open_url;

        // Only text and background are set here; the visibility of txtRight is controlled by
        // setHeader_id.
        if (open_url == null || txtRight == null) return;
        if (isCustomHeader)
            txtRight.setText(open_url.getText());
        else txtRight.setText(openUrlText);

        txtRight.setTextColor(open_url.getParserColor());
        Bitmap bm = open_url.getParserImage(getContext());
        if (bm != null) {
            Drawable drawable = new BitmapDrawable(getResources(), bm);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                txtRight.setBackground(drawable);
            } else {
                txtRight.setBackgroundDrawable(drawable);
            }
        } else {
            txtRight.setBackgroundResource(android.R.color.transparent);
        }
    }
}
