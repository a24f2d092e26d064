/*
 * A header bar that inflates its own layout into itself and shows a title. When built from XML,
 * the title comes from the titleVISANET styled attribute, and the layout's own text stays in place
 * if that attribute is absent.
 */
package pe.telteza.visanet.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import pe.telteza.visanet.R;

public class MPOSHeaderView extends FrameLayout {

    private TextView titleView;

    public MPOSHeaderView(final Context context) {
        super(context);
        initView();
    }

    public MPOSHeaderView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initView();

        // initView has already run by this point, so titleView is set; reading the title before
        // inflation would leave nothing to put it in.
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.MPOSHeaderView);

        // title
        CharSequence title = styledAttrs.getString(R.styleable.MPOSHeaderView_titleVISANET);

        if (title != null) {
            titleView.setText(title.toString());
        }


        styledAttrs.recycle();
    }

    /**
     * This constructor reads no title attribute, so a header created through it keeps the layout's
     * default text.
     */
    public MPOSHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        initView();
    }


    private void initView() {
        inflate(getContext(), R.layout.item_visanet_header, this);
        titleView = (TextView) findViewById(R.id.tvTitleBar);
    }
}
