/*
 * onCreateView loads the matching MediaStore paths newest first, and the grid adapter maps
 * positions onto them after an optional camera cell. onTap updates the selection and redraws the
 * grid, and onActivityResult turns a camera reply into a file for the callback.
 */
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stand-in for the multi-image-selector library's MultiImageSelectorFragment, which no registry
 * serves: a grid of the device's MediaStore images (asset_type 0), videos (1) or both (2), with a
 * camera cell first when show_camera is set. Taps call the activity's Callback: one pick in single
 * mode (select_count_mode 0), picks and unpicks up to max_select_count in multi mode (1).
 */
public class MultiImageSelectorFragment extends Fragment
{
    public interface Callback
    {
        void onSingleImageSelected( String path );

        void onImageSelected( String path );

        void onImageUnselected( String path );

        void onCameraShot( File imageFile );
    }

    private static final int REQUEST_CAMERA = 100;

    private Callback _callback;
    private boolean _showCamera;
    private int _maxCount;
    private int _mode;
    private final ArrayList<String> _paths = new ArrayList<String>();
    private final ArrayList<String> _selected = new ArrayList<String>();
    private final HashMap<String, Bitmap> _thumbnails = new HashMap<String, Bitmap>();
    private final GridAdapter _adapter = new GridAdapter();


    @Override
    public void onAttach( Activity activity )
    {
        super.onAttach( activity );
        _callback = (Callback) activity;
    }


    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        Bundle args = getArguments();
        _showCamera = args.getBoolean( "show_camera", false );
        _maxCount = args.getInt( "max_select_count", 9 );
        _mode = args.getInt( "select_count_mode", 1 );
        int type = args.getInt( "asset_type", 0 );
        String image = "image/%";
        String video = "video/%";
        _paths.clear();
        // The query runs synchronously here, where the library loads its media through a
        // CursorLoader.
        Cursor cursor = getActivity().getContentResolver().query( MediaStore.Files.getContentUri( "external" ),
                new String[] { MediaStore.MediaColumns.DATA }, MediaStore.MediaColumns.MIME_TYPE + " LIKE ? OR " + MediaStore.MediaColumns.MIME_TYPE + " LIKE ?",
                new String[] { type == 1 ? video : image, type == 0 ? image : video }, MediaStore.MediaColumns.DATE_ADDED + " DESC" );
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                _paths.add( cursor.getString( 0 ) );
            }
            cursor.close();
        }

        GridView grid = new GridView( getActivity() );
        grid.setNumColumns( 3 );
        grid.setAdapter( _adapter );
        grid.setOnItemClickListener( new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id )
            {
                onTap( position );
            }
        } );
        return grid;
    }


    private void onTap( int position )
    {
        if (_showCamera && position == 0)
        {
            // No EXTRA_OUTPUT is passed, so only the camera's small preview bitmap comes back,
            // unlike the library, which has the camera write a full-size temp file.
            startActivityForResult( new Intent( MediaStore.ACTION_IMAGE_CAPTURE ), REQUEST_CAMERA );
            return;
        }
        String path = (String) _adapter.getItem( position );
        if (_mode == 0)
        {
            _callback.onSingleImageSelected( path );
        }
        else if (_selected.remove( path ))
        {
            _callback.onImageUnselected( path );
        }
        else if (_selected.size() < _maxCount)
        {
            _selected.add( path );
            _callback.onImageSelected( path );
        }
        _adapter.notifyDataSetChanged();
    }


    /**
     * The camera app answers with a small bitmap under "data"; it is saved to a file for the
     * callback.
     */
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK && data != null)
        {
            try
            {
                Bitmap bitmap = (Bitmap) data.getExtras().get( "data" );
                File file = new File( getActivity().getFilesDir(), "IMG_" + System.currentTimeMillis() + ".jpg" );
                FileOutputStream out = new FileOutputStream( file );
                bitmap.compress( Bitmap.CompressFormat.JPEG, 90, out );
                out.close();
                _callback.onCameraShot( file );
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }


    private class GridAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return _paths.size() + (_showCamera ? 1 : 0);
        }


        @Override
        public Object getItem( int position )
        {
            return (_showCamera && position == 0) ? null : _paths.get( _showCamera ? position - 1 : position );
        }


        @Override
        public long getItemId( int position )
        {
            return position;
        }


        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            int size = (int) (120 * getResources().getDisplayMetrics().density);
            String path = (String) getItem( position );
            View cell;
            if (path == null)
            {
                TextView camera = new TextView( getActivity() );
                camera.setText( "Camera" );
                camera.setGravity( Gravity.CENTER );
                camera.setTextColor( Color.WHITE );
                camera.setBackgroundColor( Color.DKGRAY );
                cell = camera;
            }
            else
            {
                ImageView image = new ImageView( getActivity() );
                image.setScaleType( ImageView.ScaleType.CENTER_CROP );
                if (!_thumbnails.containsKey( path ))
                {
                    _thumbnails.put( path, thumbnail( path, size ) );
                }
                image.setImageBitmap( _thumbnails.get( path ) );
                boolean selected = _selected.contains( path );
                int border = selected ? size / 12 : 2;
                image.setPadding( border, border, border, border );
                image.setBackgroundColor( selected ? Color.rgb( 33, 150, 243 ) : Color.LTGRAY );
                cell = image;
            }
            cell.setLayoutParams( new AbsListView.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, size ) );
            return cell;
        }


        private Bitmap thumbnail( String path, int size )
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile( path, options );
            if (options.outWidth <= 0)
            {
                return ThumbnailUtils.createVideoThumbnail( path, MediaStore.Images.Thumbnails.MINI_KIND );
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = Math.max( 1, Math.min( options.outWidth, options.outHeight ) / size );
            return BitmapFactory.decodeFile( path, options );
        }
    }
}
