/*
 * Hosts a multi image selector fragment that is set up from a BrowseOptions parcel, and collects
 * the paths the fragment reports through its callbacks into resultList. onCreate reads the
 * options, builds the fragment arguments and wires the buttons. The selection callbacks add or
 * remove paths and refresh the submit button. The activity finishes with RESULT_OK and the path
 * list under EXTRA_RESULT on submit, on a single selection, or when auto close is set and the
 * maximum is reached; both back buttons finish with RESULT_CANCELED.
 */
package com.elsarix.extension.camerarollextended.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;

import com.elsarix.extension.camerarollextended.R;
import com.elsarix.extension.camerarollextended.controller.BrowseOptions;

import java.io.File;
import java.util.ArrayList;

import me.nereo.multi_image_selector.MultiImageSelectorFragment;

public class SelectorActivity extends FragmentActivity implements MultiImageSelectorFragment.Callback
{
	public static final String TAG = SelectorActivity.class.getSimpleName();

    public static final String EXTRA_RESULT = "select_result";
    public static final String EXTRA_OPTIONS = "options";

    private Button   mSubmitButton;

    private ArrayList<String> resultList = new ArrayList<String>();

    private BrowseOptions  _options;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The starting intent must carry a BrowseOptions under EXTRA_OPTIONS, since every later
        // method reads _options without a null check.
        _options = intent.getParcelableExtra( EXTRA_OPTIONS );

        Bundle bundle = new Bundle();
        bundle.putBoolean("show_camera", false);
        bundle.putInt("max_select_count", _options.maximumCount);
        // multi select mode (1) when more than one item may be picked, otherwise single (0)
        bundle.putInt("select_count_mode", _options.maximumCount > 1 ? 1 : 0);
        // A type of "video" maps to asset type 1 and "image" maps to 0; any other value maps to 2.
        if ("video".equals(_options.type)) {
            bundle.putInt("asset_type", 1);
        } else if ("image".equals(_options.type)) {
            bundle.putInt("asset_type", 0);
        } else {
            bundle.putInt("asset_type", 2);
        }

        // The layout must be set before the fragment is added into R.id.image_grid and before the
        // findViewById calls below.
        setContentView(R.layout.activity_default);
        getSupportFragmentManager().beginTransaction().add(R.id.image_grid, Fragment.instantiate(this, MultiImageSelectorFragment.class.getName(), bundle)).commit();
        
        // 返回按钮
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                SelectorActivity.this.finish();
            }
        });
        
        findViewById(R.id.btn_back_txt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	setResult(RESULT_CANCELED);
                SelectorActivity.this.finish();
            }
        });

        // The button field must be assigned before updateSubmitButton runs, because that method
        // sets the button's text and enabled state.
        mSubmitButton = findViewById(R.id.commit);
        updateSubmitButton();

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while nothing is selected, so an empty list is never returned
                // as a result.
                if (resultList != null && resultList.size() > 0) {
                    // 返回已选择的图片数据
                	Intent data = new Intent();
                    data.putStringArrayListExtra(EXTRA_RESULT, resultList);
                    setResult(RESULT_OK, data);
                    SelectorActivity.this.finish();
                }
            }
        });
    }

    @Override
    public void onSingleImageSelected(String path) {
        // Finishes at once with the list as it stands plus this path, without the duplicate check
        // that onImageSelected makes.
        Intent data = new Intent();
        resultList.add(path);
        data.putStringArrayListExtra(EXTRA_RESULT, resultList);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onImageSelected(String path) {
        // The contains check keeps resultList free of duplicates, so a path reported again neither
        // raises the count nor triggers auto close early.
        if( !resultList.contains(path) ) {
            resultList.add(path);
        }
        // 有图片之后，改变按钮状态
        updateSubmitButton();
        if (_options.autoCloseOnCountReached) {
            // For example, with maximumCount 3 the third distinct path finishes the activity and
            // returns all three paths.
            if (resultList.size() >= _options.maximumCount) {
                Intent data = new Intent();
                data.putStringArrayListExtra(EXTRA_RESULT, resultList);
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    @Override
    public void onImageUnselected(String path) {
        if( resultList.contains(path) ) {
            resultList.remove(path);
        }
        updateSubmitButton();
    }

    @Override
    public void onCameraShot(File imageFile) {
    }

    private void updateSubmitButton() {
    	// For example, with the default labels and 2 of 5 selected, countLabel becomes " (2)" and
    	// the button reads "Done (2)"; a countLabel containing %total would also show the 5. The
    	// button is enabled only once the count reaches minimumCount.
    	if( resultList != null && resultList.size()>0 ) {
    		mSubmitButton.setText( _options.submitLabel.replace("%count", _options.countLabel.replace("%selected", Integer.toString(resultList.size())).replace("%total", Integer.toString(_options.maximumCount)) ) );
	        mSubmitButton.setEnabled(resultList.size() >= _options.minimumCount);
    	} else {
    		// With nothing selected, %count is replaced by nothing, so the default label reads
    		// "Done" and the button stays disabled.
    		mSubmitButton.setText( _options.submitLabel.replace("%count", "") );
	        mSubmitButton.setEnabled(false);
    	}
    }

}
