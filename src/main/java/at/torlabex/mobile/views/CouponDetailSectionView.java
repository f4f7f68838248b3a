/*
 * Shows a titled block of text by inflating a section layout into itself and filling its title and
 * body text views. Both constructors store their arguments and then call initUi before fillUp,
 * because fillUp writes into the text views that initUi looks up. The title comes from a string
 * resource when an id is given; otherwise the title string is shown. The body is shown either as
 * plain text or as parsed HTML.
 */
package at.torlabex.mobile.views;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.torlabex.mobile.R;

public class CouponDetailSectionView extends RelativeLayout {
    private Context context;

    /**
     * The value -1 means no resource id was given. The String constructor leaves it at -1, so
     * fillUp shows the title field instead.
     */
    private int titleId = -1;
    private String title;
    private String text;
    private TextFormat textFormat;

    private TextView txtTitle;
    private TextView txtText;
    
    public CouponDetailSectionView(Context context, int titleId, String text, TextFormat textFormat){
        super(context);
        this.context = context;
        this.titleId = titleId;
        this.text = text;
        this.textFormat = textFormat;

        initUi();
        fillUp();
    }

    public CouponDetailSectionView(Context context, String title, String text, TextFormat textFormat){
        super(context);
        this.context = context;
        this.title = title;
        this.text = text;
        this.textFormat = textFormat;
   
        initUi();
        fillUp();
    }

    private void initUi(){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.coupon_detail_section_view, this, true);

        txtTitle = (TextView) findViewById(R.id.coupon_detail_section_title);
        txtText = (TextView) findViewById(R.id.coupon_detail_section_text);
    }

    public void fillUp(){
        if(titleId == -1){
            txtTitle.setText(title);
        }else{
            // A non-negative id goes to the resource overload of setText, so the resolved string
            // for titleId is shown.
            txtTitle.setText(titleId);
        }
        
        // A null textFormat throws NullPointerException at this switch, so both constructors need
        // a non-null format.
        switch (textFormat) {
			case PLAIN:
				txtText.setText(text);
				break;
			case HTML:
				// The link movement method makes links in the parsed HTML respond to taps; the
				// PLAIN case leaves the movement method unchanged.
				txtText.setMovementMethod(LinkMovementMethod.getInstance());
				txtText.setText(Html.fromHtml(text));
				break;
		}
    }

    public enum TextFormat{
    	PLAIN,
    	HTML
    }
}
