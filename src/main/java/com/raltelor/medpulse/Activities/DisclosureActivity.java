/*
 * Shows disclosure markup, passed as a string extra, in a single TextView after HtmlSpanConverter
 * turns it into a styled span through a SAX reader. On phones the screen is locked to portrait.
 */
package com.raltelor.medpulse.Activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.raltelor.medpulse.Models.Article;
import com.raltelor.medpulse.R;
import com.raltelor.medpulse.Utils.Extensions;
import com.raltelor.medpulse.Utils.HtmlSpanConverter;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.XMLReader;

public class DisclosureActivity extends BaseActivity {

	TextView tvDisclosure;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disclosure);
		tvDisclosure = (TextView)findViewById(R.id.tvDisclosure);
		
		String disclosureXml = getIntent().getStringExtra("disclosures");
		
		if (getResources().getBoolean(R.bool.isPhone)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// A missing or empty extra leaves the view blank, and so does any parse failure below,
		// since the catch leaves the text unset.
		if(!Extensions.IsNullOrEmpty(disclosureXml))
		{
			try
			{
				SAXParserFactory spf = SAXParserFactory.newInstance();
			    SAXParser sp = spf.newSAXParser();
			    XMLReader xr = sp.getXMLReader();
				HtmlSpanConverter converter = new HtmlSpanConverter(disclosureXml, xr, DisclosureActivity.this);
				Article.SerializableSpan disclosures = converter.convert(null);
			    tvDisclosure.setText(disclosures);
			}
			catch (Exception e)
			{
				// unparsable disclosures are left blank
			}
		}
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
		// Up navigation acts the same as Back.
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	
}
