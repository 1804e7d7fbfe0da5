/*
 * Collects area, phone-number and postcode search terms and passes them as extras to tel_noview,
 * showing an alert instead when all three are empty.
 */
package com.td.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.android.TongDa.R;
import com.td.view.tel_noview;

public class tel_nosearch extends Activity{
	private EditText editArea,editTel_no,editPost_no;
	public void onCreate(Bundle savedInstanceState){
		//对Activity的生命周期管理
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tel_nosearch);
		editArea = (EditText) findViewById(R.id.editArea);
		editTel_no = (EditText) findViewById(R.id.editTel_no);
		editPost_no = (EditText) findViewById(R.id.editPost_no);
	}
	public void OnSearch(View view){
		
		String strArea = editArea.getText().toString();
		String strTel_no = editTel_no.getText().toString();
		String strPost_no = editPost_no.getText().toString();
		// Any one non-empty field is enough to search. Fields left empty are still passed on as
		// empty extras.
		if(strArea.equals("")&&strTel_no.equals("")&&strPost_no.equals("")){
			alert();
			
		}else{
		          Intent TelnoView = new Intent(tel_nosearch.this,tel_noview.class);
		          TelnoView.putExtra("strArea", strArea);
		          TelnoView.putExtra("strTel_no", strTel_no);
		          TelnoView.putExtra("strPost_no", strPost_no);
		          startActivity(TelnoView);
		}
	}
        public void OnBackToMain(View view){
        	finish();
        }
        
        /**
         * Builds a one-button information dialog from string resources. The confirm button has no
         * listener, so pressing it only dismisses the dialog.
         */
        public void alert(){     
 		   String queryfailed = getString(R.string.queryfailed);
 		   String least_one_query = getString(R.string.least_one_query);
 		   AlertDialog.Builder ad = new AlertDialog.Builder(this);
 		   ad.setTitle(queryfailed);     
 		   ad.setIcon(android.R.drawable.ic_dialog_info);      
 		   ad.setMessage(least_one_query);
 		   ad.setPositiveButton(R.string.confirm, null);     
 		   ad.create().show();
 		  }
	
}
