/*
 * Builds a demonstration form entirely in code and sends text through MyService. onCreate binds to
 * the service, then stacks a title, ten checkboxes, a five-option radio group, a ten-entry
 * spinner, a row of text fields and a Send button in a vertical LinearLayout inside a ScrollView.
 * It uses addContentView for this. Labels and input widgets are recorded in formViews, which
 * resetFields walks to clear every input. sendMessage first tries the bound service and otherwise
 * starts the service with an intent. On success it stores the text as a database record. onDestroy
 * unbinds with the same connection object that onCreate bound.
 */
package com.syrevel.gtracegoiot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ActivityForms extends Activity {
	ScrollView scrollView;
	private final boolean enabled=false;
	private DatabaseHelper dbHelper;
	private List pendingItems = new ArrayList();	
	/**
	 * This holds labels as well as inputs, in creation order. resetFields picks out the inputs by
	 * class name.
	 */
	List formViews=new ArrayList();
	/**
	 * While this is still null, sendMessage skips the direct call and starts the service with an
	 * intent instead.
	 */
	MyService service = null;
	private Intent serviceIntent = null; 
	/**
	 * This is final because unbindService in onDestroy must receive the same instance that
	 * bindService got in onCreate.
	 */
	private final FormsServiceConnection serviceConnection = new FormsServiceConnection(this);

    private int dpToPx(int dp) {
		// Math.round turns the float from HexCodec.dpToPx into the nearest int, for use as a pixel
		// margin.
		return Math.round(HexCodec.dpToPx(dp));
	}

    final void resetFields()
	{
		View v=null;
		for (int j=0; j<formViews.size(); j++)
	    {
	    	v=(View)formViews.get(j);
		    	// The match works on a substring of the class name. "android.widget.EditText" hits
		    	// the EditText branch, while a plain "android.widget.TextView" label matches none
		    	// of the four and is left unchanged.
		    	String className=v.getClass().getName();
		    	if (className.contains("RadioGroup")==true)
		    	   {
		    	     RadioGroup rdogroup=(RadioGroup)v;
		    	     int id=rdogroup.getCheckedRadioButtonId();
		    	     // getCheckedRadioButtonId returns -1 when nothing is checked, so clearCheck
		    	     // runs only if an option is selected.
		    	     if (id>=0)	rdogroup.clearCheck();
		    	   }
		    	   else
		    	   if (className.contains("CheckBox")==true)
		    	   {
		    	   	CheckBox checkbox=(CheckBox)v;
		    	   	if (checkbox.isChecked()) checkbox.setChecked(false);
		    	   }
		    	   else
		    	   if (className.contains("EditText")==true)
		    	   {
		    	   	((EditText)v).setText("");	
			       }
			       else
		    	   if (className.contains("Spinner")==true)
		    	   {
		    	   	((Spinner)v).setSelection(0,false);	
			       }
	    }
	}
	
	private void styleCheckBox(CheckBox checkbox)
	{
			LinearLayout.LayoutParams checkboxLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		    checkboxLayoutParams.setMargins(dpToPx(16), dpToPx(16), dpToPx(16), 0); // Margin CheckBox
		    checkbox.setLayoutParams(checkboxLayoutParams);
			   
			//  We can change checkbox imageresources here
			TypedValue value=new TypedValue(); 		
			// This resolves the theme's multiple-choice indicator to a resource id.
			getTheme().resolveAttribute(android.R.attr.listChoiceIndicatorMultiple, value, true);
			// The default left-hand box is removed and that indicator is drawn at the right end of
			// the text instead.
			checkbox.setButtonDrawable(null); 
			checkbox.setCompoundDrawablesWithIntrinsicBounds(0,0,value.resourceId,0);
	}

	private void styleEditText(EditText editText)
	{
		LinearLayout.LayoutParams editTextLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		editTextLayoutParams.setMargins(dpToPx(16), dpToPx(16), dpToPx(16), 0); // Margin EditText
        editTextLayoutParams.weight=(float)1.0; // Full size
        editText.setLayoutParams(editTextLayoutParams);
	}

	private void addSpinnerField(LinearLayout layout)
	{
		TextView textview=new TextView(this);
		textview.setText("What SpinnerOption:");
		styleTextView(textview);
		layout.addView(textview);
		formViews.add(textview);

		// The spinner starts on index 0 ("one"), and resetFields returns it to index 0.
		List categories = new ArrayList();        
        categories.add("one");        
        categories.add("two");        
        categories.add("three");        
        categories.add("four");        
        categories.add("five");        
        categories.add("six");        
        categories.add("seven");        
        categories.add("eight");        
        categories.add("nine");        
        categories.add("ten");              
        Spinner spinner = new Spinner(this);	
        ArrayAdapter dataAdapter = new ArrayAdapter(this,android.R.layout.simple_spinner_dropdown_item, categories);
        spinner.setAdapter(dataAdapter);
		// The selection is set without animation, so the initial state is applied silently.
		spinner.setSelection(0,false);
		layout.addView(spinner);
		formViews.add(spinner);

		addDivider(layout);
    } 
	
    private void styleRadioButton(RadioButton radioButton)
	{
		LinearLayout.LayoutParams radioButtonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		radioButtonLayoutParams.setMargins(dpToPx(16), dpToPx(16), 0, 0); // Margin RadioButton  		
	    radioButton.setLayoutParams(radioButtonLayoutParams);
	}

	private void styleTextView(TextView textView)
	{
		LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		textViewLayoutParams.setMargins(dpToPx(16), dpToPx(16), 0, 0); // Margin TextView
        textView.setTextColor(Color.BLACK);
        textView.setLayoutParams(textViewLayoutParams);	
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19); 
		textView.setHint("Enter Some Text!");
	}

	private void addRadioField(LinearLayout layout)
	{
		TextView textview=new TextView(this);
		textview.setText("What RadioButton:");
		styleTextView(textview);
		layout.addView(textview);
		formViews.add(textview);

		RadioGroup radiogroup2= new RadioGroup(this);
		radiogroup2.setOrientation(LinearLayout.VERTICAL);
		layout.addView(radiogroup2);
        formViews.add(radiogroup2);

        // Each button gets id i, so getCheckedRadioButtonId gives a value from 1 to 5 when an
        // option is picked.
        for (int i=1; i<=5; i++) 
	    {
	    	RadioButton radio=new RadioButton(this); 
            radio.setText("Option"+String.valueOf(i));
        	radio.setId(i);
            radiogroup2.addView(radio);
            styleRadioButton(radio);
	    }
	    
	    addDivider(layout);
	}

    private void addCheckBoxes(LinearLayout layout)
    {
	    TextView textview=new TextView(this);
		textview.setText("What CheckBox:");
		styleTextView(textview);
		layout.addView(textview);
		formViews.add(textview);

		// CheckBox
		for (int i=1;i<=10;i++)
		{
			CheckBox checkbox=new CheckBox(this);
		    checkbox.setText("CheckBox"+String.valueOf(i));
		    styleCheckBox(checkbox);
			layout.addView(checkbox);
			formViews.add(checkbox);
		}
		addDivider(layout);
	}

	/**
	 * The top row splits its width between an EditText and an OK button by weight, 0.9 to 0.1.
	 * Neither view goes into formViews, so resetFields never clears that field.
	 */
	private void addTextFields(LinearLayout layout)
	{
	    // ACTIONBUTTON
	    LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);	    
	    LinearLayout.LayoutParams editTextLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
	    LinearLayout lL = new LinearLayout(this);
	    lL.setOrientation(LinearLayout.HORIZONTAL);
	    lL.setLayoutParams(linearLayoutParams);
	    EditText editText=new EditText(this); 
	    editTextLayoutParams.weight=(float)0.9;
	    editTextLayoutParams.setMargins(dpToPx(16), dpToPx(16), dpToPx(16), 0); // Margin EditText
	    editText.setLayoutParams(editTextLayoutParams);
	    lL.addView(editText);

		Button okButton=new Button(this);
	    buttonLayoutParams.weight=(float)0.1;
	    okButton.setLayoutParams(buttonLayoutParams);
	    okButton.setText("OK");
	    lL.addView(okButton);
	    layout.addView(lL);
				    
	    // TextFields
	    for (int i=1;i<=12;i++)
		{
		    TextView textview=new TextView(this);
			textview.setText("TextView"+String.valueOf(i)+": ");
			styleTextView(textview);
			layout.addView(textview);
			formViews.add(textview);
			// The editText variable is reused for each of the twelve fields. Only these fields and
			// their labels are recorded in formViews.
			editText=new EditText(this);
        	styleEditText(editText);
             // The index i chooses the input type and hint for each field. Fields 2 and 4 take an
             // IntegerRangeFilter and field 3 takes a DecimalRangeFilter, each given string
             // bounds. Field 12 is capped at 10 characters. setFilters replaces any earlier
             // filters on the field.
             switch (i)
           {
            case 1: editText.setInputType(InputType.TYPE_CLASS_TEXT); 
            	    editText.setHint("text");
            	    // Field 1 is disabled and not focusable. The black text colour set below keeps
            	    // its value readable.
            	    editText.setEnabled(false);
            	    editText.setFocusable(false);
            	    editText.setTextColor(Color.BLACK); // Black
                     break;
            case 2: editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                	editText.setHint("number");
                	editText.setFilters(new InputFilter[]{ new IntegerRangeFilter(this,"1","12")});
                    break;
            case 3: editText.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL);
            	    editText.setHint("numberDecimal");
            	    editText.setFilters(new InputFilter[]{ new DecimalRangeFilter(this,"-249.999999","249.999999")});
                    break;
            case 4: editText.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED);
            	    editText.setHint("numberSigned");
            	    editText.setFilters(new InputFilter[]{ new IntegerRangeFilter(this,"-10","12")});
                     break;
            case 5: editText.setInputType(InputType.TYPE_CLASS_PHONE);
            	    editText.setHint("phone"); 
                    break;
            case 6: editText.setInputType(InputType.TYPE_CLASS_DATETIME); 
            	    editText.setHint("datetime");
                    break;
            case 7: editText.setInputType(InputType.TYPE_CLASS_DATETIME);
            	    editText.setHint("datetime");
                    break;
            case 8: editText.setInputType(InputType.TYPE_CLASS_DATETIME|InputType.TYPE_DATETIME_VARIATION_DATE);
            	    editText.setHint("date");
                    break;
           case 9: editText.setInputType(InputType.TYPE_CLASS_DATETIME|InputType.TYPE_DATETIME_VARIATION_TIME);
                    editText.setHint("time");
                   break;
            case 10: editText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD); 
            	     editText.setHint("textPassword");
                     break;
          case 11: editText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); 
          	           editText.setHint("textEmailAddress");
                   break;
          case 12: editText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE); 
          	           editText.setHint("textMultiline");
                           editText.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(10)});
                   break;
            } // switch
       	    layout.addView(editText); 
		    formViews.add(editText);       	    
		}
		addDivider(layout);
	}
	
	private void addDivider(LinearLayout linearLayout)
	{
        LinearLayout lineaHorizontal = new LinearLayout(this); 
        lineaHorizontal.setBackgroundColor(Color.GRAY); 
	    // The line is 2 raw pixels tall, not 2 dp. The 10 dp top and bottom margins are converted
	    // through dpToPx.
	    LinearLayout.LayoutParams layoutParamsHorizontalLine = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, 2);       
	    layoutParamsHorizontalLine.setMargins(0, dpToPx(10), 0, dpToPx(10)); 
	    lineaHorizontal.setLayoutParams( layoutParamsHorizontalLine);
        linearLayout.addView(lineaHorizontal);
	}
	
	@SuppressLint("NewApi")
	public boolean sendMessage(String text)
	{
		boolean ok=false;
		MessageRecord record=new MessageRecord();
		SimpleDateFormat timestampSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat dateSDF = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		SimpleDateFormat dateSDFNoSeconds = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	    SimpleDateFormat timeSDF = new SimpleDateFormat("HH:mm");
		Date upTime=new Date(System.currentTimeMillis());
        Calendar cal = Calendar.getInstance();
        Calendar calMinusOne = Calendar.getInstance();

        calMinusOne.add(Calendar.DAY_OF_MONTH,-1);
        // If the bound service exists but its sendMessage returns false, control falls through to
        // the intent path as well.
        if ((service!=null) && (service.sendMessage("MSG",text)))
	        ok=true;
        else
		{
			try
			{
			   // The intent is created once and reused. Its OPTION and message extras are
			   // overwritten on every call.
			   if ((serviceIntent==null)) serviceIntent = new Intent(getApplicationContext(), MyService.class);
			   if (serviceIntent!=null)
			   {
			      serviceIntent.putExtra("OPTION", "MSG");
			      serviceIntent.putExtra("message",text);
			      // From Android O on, starting a service from the app requires
			      // startForegroundService; older releases use startService.
			      if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){ startForegroundService(serviceIntent);} else {startService(serviceIntent);}
			      ok=true;
		       }
			} catch (Exception e) {}
		}
        
		// The text is stored only when it was handed to the service and a DatabaseHelper exists.
		if ((ok==true) && (dbHelper!=null))
		{
		   	record.message=text;
		   	// Timestamps are written in UTC as yyyy-MM-dd HH:mm:ss. The message and view dates get
		   	// the same instant.
		   	timestampSDF.setTimeZone(TimeZone.getTimeZone("UTC"));
		   	// Because the formatter uses UTC, a send at 14:30:05 local time on a device at UTC+2
		   	// is stored with the time part 12:30:05.
		   	record.messageDate=timestampSDF.format(upTime); 
		   	record.viewDate=timestampSDF.format(upTime);
		   	record.direction=1;
		   	record.viewStatus=1;
		   	
		   	// Only when insertMessage returns a value above zero is
		   	// TrackerApplication.stopRequested set.
		   	if (dbHelper.insertMessage(record)>0)
		   	{
		   		 TrackerApplication.stopRequested=true;
		   	}
		}
		return(ok);
	}
	
	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	     super.onCreate(savedInstanceState);
		 dbHelper=DatabaseHelper.getInstance(this);
		 // BIND_AUTO_CREATE creates the service if it is not running. The binding completes
		 // asynchronously through serviceConnection.
		 bindService(new Intent(getApplicationContext(), MyService.class), serviceConnection, BIND_AUTO_CREATE);
		 
            scrollView = new ScrollView(this); 
            scrollView.setBackgroundColor(Color.TRANSPARENT);

            // One params object is shared by the title, the Send button and the inner layout.
            LinearLayout.LayoutParams scrollViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
 
            //Form Title 
            TextView textview_formTitle = new TextView(this);
            textview_formTitle.setText("Form Title");
            textview_formTitle.setTextColor(Color.BLACK);
            textview_formTitle.setBackgroundColor(Color.WHITE);
            textview_formTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 35);
            textview_formTitle.setLayoutParams(scrollViewLayoutParams);
            textview_formTitle.setGravity(Gravity.CENTER);
            textview_formTitle.setTypeface(null, Typeface.BOLD_ITALIC);

          // 1 Text Field
	      EditText editText_1 = new EditText(this);
          editText_1.setLayoutParams(scrollViewLayoutParams);
          
          // 2 Text Field
     	  TextView textView_2 = new TextView(this);
		  textView_2.setText("blah");
	      textView_2.setLayoutParams(scrollViewLayoutParams);

			 // Checkboxes 
			 CheckBox checkBox1 = new CheckBox(this);
		     checkBox1.setText("bleh");
			 checkBox1.setLayoutParams( scrollViewLayoutParams);

			 // RadioButton: 
     	     // RadioGroup
			 RadioGroup radioGroup_1 = new RadioGroup(this);
        	 radioGroup_1.setLayoutParams(scrollViewLayoutParams);
         	
        	 RadioButton radioButton_1 = new RadioButton(this);
			 radioButton_1.setText("blih"); 
             radioButton_1.setLayoutParams( scrollViewLayoutParams);
         	
        	 RadioButton radioButton_2 = new RadioButton(this);
			 radioButton_2.setText("bloh"); 
             radioButton_2.setLayoutParams( scrollViewLayoutParams);
 
        	 RadioButton radioButton_3 = new RadioButton(this);
        	 radioButton_3.setText("bluh"); 
        	 radioButton_3.setLayoutParams( scrollViewLayoutParams);

             // ACTIONBUTTON
  			 Button button = new Button(this);
        	 button.setText("Send");
             button.setId(1);
             button.setLayoutParams(scrollViewLayoutParams);  
             // The Send button hands clicks to a FormSubmitListener that holds this activity.
             button.setOnClickListener(new FormSubmitListener(this));

			 LinearLayout linearLayout = new LinearLayout(this);
	         linearLayout.setOrientation(LinearLayout.VERTICAL);
	         linearLayout.setLayoutParams(scrollViewLayoutParams);
	         // The inner layout goes into the ScrollView first, then the sections are appended in
	         // order, with the Send button last so it sits at the bottom.
	         scrollView.addView(linearLayout);
	         linearLayout.addView(textview_formTitle);

	         addCheckBoxes(linearLayout);
             addRadioField(linearLayout);
	         addSpinnerField(linearLayout);
	         addTextFields(linearLayout);

	         linearLayout.addView(button);
				
	         LinearLayout.LayoutParams parentLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	         // No setContentView call precedes this, so the ScrollView, filling both dimensions,
	         // is the whole visible content.
	         addContentView(scrollView, parentLayoutParams);
	}	 

	@Override
	protected void onDestroy()
	{
		// This undoes the bindService from onCreate and must happen before super.onDestroy.
		unbindService(serviceConnection);
		super.onDestroy();
	}
}
