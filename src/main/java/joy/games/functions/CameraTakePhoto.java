/*
 * Lets native game code get a photo from the camera or the gallery, saved as a JPEG at a
 * caller-given path and passed through the system crop screen. It reports the result through the
 * native callbacks OnTakePhotoOk and OnTakePhotoError. doTakePhoto and doPhotoFromAlbum store the
 * target path and an album flag in static fields, then check CAMERA through MyPermission; if it is
 * missing, onPermissionGetOk later resumes the branch the flag selects. The activity must forward
 * onActivityResult here. Camera and gallery results go to CutForPhoto, and the crop result reports
 * the path. init must run first, because _context is used throughout.
 */
package joy.games.functions;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import joy.games.IPermissionGetResult;

import org.cocos2dx.cpp.AppActivity;

public class CameraTakePhoto implements IPermissionGetResult {

    /**
     * Lazily created single instance. It is the permission callback target, so the same object
     * keeps _needRequestPermissions between the request and its result.
     */
    static CameraTakePhoto _instance;
    public static native void OnTakePhotoOk(String filename);
    public static native void OnTakePhotoError(String msg);

    static AppActivity _context;
    static int _photoCode = 2001;   //照相
    static int _AlbumCode = 2002;   //系统图片
    /**
     * Request code for the crop screen; onActivityResult routes only these three codes (photo,
     * album, crop).
     */
    static int _CROP_CODE = 3002;
    static int _requestCode = 1001;

    List<String> _needRequestPermissions = new ArrayList<>();

    /**
     * Target path shared by both flows. It is stored before the permission check, so a later grant
     * resumes with it; each new request overwrites it.
     */
    static String _TakePhotoSaveFile;
    //是否由相册请求了权限
    static boolean _albumAsked = false;
    //在游戏启动时初始化,参数为activity
    public static void init(AppActivity activity)
    {
        _context = activity;
    }

    //创建 CameraTakePhoto 对象，并保存单实例
    public static  CameraTakePhoto getInstance()
    {
        if(_instance == null)
        {
            _instance = new CameraTakePhoto();
        }

        return _instance;
    }

    /**
     * Clears the album flag so that a later permission grant resumes the camera branch. If CAMERA
     * is missing, nothing more happens until onPermissionGetOk.
     */
    public static void doTakePhoto(String filename)
    {
        _TakePhotoSaveFile = filename;
        _albumAsked = false;
        if(getInstance().getPermission())
        {
            getInstance().doStartTakePhoto(_TakePhotoSaveFile);
        }
    }

    /**
     * Returns true only when CAMERA is already granted. Otherwise it requests the first missing
     * permission, using the hashCode of its name as the request code, which MyPermission maps back
     * to this instance. The album flow goes through this same CAMERA check.
     */
    private boolean getPermission()
    {
        boolean r = true;
        String perms[] = new String[]{Manifest.permission.CAMERA};

        _needRequestPermissions.clear();
        for (String perm:perms)
        {
            if(MyPermission.getInstance().isHavePermission(perm) == false)
            {
                _needRequestPermissions.add(perm);
            }
        }

        if(_needRequestPermissions.size() > 0)
        {
            r = false;
            //请求其他权限
            MyPermission.getInstance().doRequestPermission(_needRequestPermissions.get(0), _needRequestPermissions.get(0).hashCode(), this);
        }

        return r;
    }

    //权限获取成功后回调，权限码是和 MyPermission.doRequestPermission 中提供的权限码一样
    @Override
    public void onPermissionGetOk(int permissionCode) {
        //先从需要获取的权限中去掉已经获取的权限
        Iterator<String> iterator = _needRequestPermissions.iterator();
        // Drops the entries that are now granted. The flow continues only once the list is empty;
        // with the single CAMERA entry, one grant is enough.
        while (iterator.hasNext())
        {
            if(MyPermission.getInstance().isHavePermission(iterator.next()))
            {
                iterator.remove();
            }
        }

        //如果没有需要获取的权限，继续请求权限的流程（相册或拍照）
        if(_needRequestPermissions.size() == 0)
        {
            // _albumAsked, set by whichever entry point ran last, picks the gallery or the camera
            // flow.
            if(_albumAsked)
                doPhotoFromAlbum(_TakePhotoSaveFile);
            else
                getInstance().doStartTakePhoto(_TakePhotoSaveFile);
        }
    }

    //获取Uri地址
    private String getPath(Uri uri) {
        // Reads the DATA column of the first row. Returns null when the query gives no cursor or
        // no rows, or when the column lookup throws.
        String path = null;
        Cursor cursor = _context.getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) return null;

        if (cursor.moveToFirst()) {
            try {
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                path = cursor.getString(columnIndex);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return path;
    }

    //保存图片
    public void saveBitmap(Bitmap bitmap) {
        // Deletes any existing file, then writes the bitmap as JPEG at quality 90. Exceptions are
        // only printed, so the caller goes on to crop whatever is on disk.
        File photoFile= new File(_TakePhotoSaveFile);
        if(photoFile.exists()){
            photoFile.delete();
        }
        FileOutputStream fos = null;
        try {
            fos =new FileOutputStream(photoFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG,90,fos);
            fos.flush();
            fos.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //相册
    void onGallyResult(int requestCode, int resultCode, Intent data) {
        // The picked image is decoded and written as JPEG to the target path, then that copy is
        // cropped in place. Any exception, including null data, reports the gallery error.
        Bitmap bitmap = null;
        try {
            Uri uri = data.getData();
            bitmap = BitmapFactory.decodeStream(_context.getContentResolver().openInputStream(uri));
            saveBitmap(bitmap);

            Uri tempUri;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tempUri = FileProvider.getUriForFile(_context, _context.getPackageName() + ".fileprovider", new File(_TakePhotoSaveFile));
            }else{
                tempUri = Uri.fromFile(new File(_TakePhotoSaveFile));
            }

            CutForPhoto(tempUri);
        } catch (Exception e) {
            e.printStackTrace();
            OnTakePhotoError("quxiao_xiangce");
        }
    }


    public static void doPhotoFromAlbum(String filename)
    {
        _TakePhotoSaveFile = filename;
        _albumAsked = true;
        if(getInstance().getPermission())
        {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            _context.startActivityForResult(intent, _AlbumCode);
        }
    }

    //权限获取失败后回调
    @Override
    public void onPermissionGetFaild(int permissionCode) {
        //直接提示用户权限获取失败
        Toast.makeText(_context, "权限获取失败:" + permissionCode, Toast.LENGTH_SHORT).show();
    }

    //图片剪切
    void onImageResult(int requestCode, int resultCode, Intent data) {
        //从 _TakePhotoSaveFile 载入文件
        OnTakePhotoOk(_TakePhotoSaveFile);
    }

    //系统相机
    void onCameraResult(int requestCode, int resultCode, Intent data) {
        Uri tempUri;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tempUri = FileProvider.getUriForFile(_context, _context.getPackageName() + ".fileprovider", new File(_TakePhotoSaveFile));
        }else{
            tempUri = Uri.fromFile(new File(_TakePhotoSaveFile));
        }
        // Grants read and write access on the uri before it is handed to the crop screen.
        _context.grantUriPermission(_context.getPackageName(), tempUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        CutForPhoto(tempUri);
    }

    //onActivityResult
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Other request codes are ignored, so other handlers can share the activity's results. A
        // cancelled album pick reports "quxiao_xiangce"; a cancelled camera or crop reports
        // "quxiao_photo", even though after a crop cancel the photo file already exists.
        if((requestCode == _photoCode) || (requestCode == _CROP_CODE) || (requestCode == _AlbumCode)) {//如果是照相、相册或者裁剪
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == _photoCode) {//如果是照相
                    onCameraResult(requestCode, resultCode, data);
                } else if (requestCode == _AlbumCode) {//图片库
                    onGallyResult(requestCode, resultCode, data);
                }else if (requestCode == _CROP_CODE) {
                    onImageResult(requestCode, resultCode, data);
                }
            }
            else //如果有错误、或者取消
            {
                if(requestCode == _AlbumCode) {//图片库
                    OnTakePhotoError("quxiao_xiangce");
                }
                else{
                    OnTakePhotoError("quxiao_photo");
                }
            }
        }
    }

    //开始拍照
    void doStartTakePhoto(String filename)
    {
        // The intent is built and launched inside runOnUiThread, so callers on other threads can
        // start the camera.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Intent it=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                Uri tempUri;
                File photoFile= new File(filename);

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    tempUri = FileProvider.getUriForFile(_context, _context.getPackageName() + ".fileprovider", photoFile);
                    it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    it.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }else {
                    tempUri = Uri.fromFile(photoFile);
                }

                // The camera writes the full-size image straight to the target path, which
                // onCameraResult then reads back by the same path.
                it.putExtra(MediaStore.EXTRA_OUTPUT,tempUri);
                _context.startActivityForResult(it, _photoCode);
            }
        };

        _context.runOnUiThread(r);

    }
    /**
     * Reads an int from the application meta-data. Returns -1 when the meta-data bundle is null
     * (the resulting exception is caught) or the lookup fails; a missing key with other meta-data
     * present gives 0 from Bundle.getInt.
     */
    private int getMetaDataValueInt(String name){
        ApplicationInfo appInfo = null;
        PackageManager packageManager = _context.getPackageManager();
        int r = -1;
        try {
            appInfo = packageManager.getApplicationInfo(_context.getPackageName(), PackageManager.GET_META_DATA);
            r = appInfo.metaData.getInt(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return r;
    }

    //裁剪缩放
    private void CutForPhoto(Uri uri) {
        //调用系统中自带的图片剪裁
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");

        int aspectX = getMetaDataValueInt("aspectX");
        int aspectY = getMetaDataValueInt("aspectY");
        int outputX = getMetaDataValueInt("outputX");
        int outputY = getMetaDataValueInt("outputY");

        // -1 means "not configured", so that extra is left out and the crop screen uses its own
        // default.
        if(aspectX != -1)
            //X方向上的比例
            intent.putExtra("aspectX", aspectX);
        if(aspectY != -1)
            //Y方向上的比例
            intent.putExtra("aspectY", aspectY);
        if(outputX != -1)
            //裁剪区的宽
            intent.putExtra("outputX", outputX);
        if(outputY != -1)
            //裁剪区的高
            intent.putExtra("outputY", outputY);
        // No bitmap comes back in the result. EXTRA_OUTPUT is the input uri, so the crop writes
        // over the source file, and onImageResult reports that same path. Without a crop screen
        // that path is reported as it is.
        intent.putExtra("return-data", false);
        intent.putExtra("noFaceDetection", true);//是否取消人脸识别功能
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);//输出
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        try {
            _context.startActivityForResult(intent, _CROP_CODE);
        } catch (ActivityNotFoundException e) {
            // When no activity handles the crop action, the uncropped file is reported as a
            // success.
            OnTakePhotoOk(_TakePhotoSaveFile);
        }
    }
}
