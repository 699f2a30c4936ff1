package com.caltazo.JavaCaller;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Copies the app's asset folder named like the last part of path (e.g. "lua" for
     * "<module_path>/lua") into path, sub-folders included; existing files are overwritten.
     * Without such assets nothing is copied.
     */
    public static void copyAssetDirToFiles(Context context, String path) throws IOException {
        File dir = new File(path);
        copyAssetDir(context.getAssets(), dir.getName(), dir);
    }

    /**
     * An asset name that lists children is a folder; any other name is a file.
     */
    private static void copyAssetDir(AssetManager assets, String assetDir, File dir) throws IOException {
        String[] names = assets.list(assetDir);
        if (names == null) {
            return;
        }
        for (String name : names) {
            String asset = assetDir + "/" + name;
            String[] children = assets.list(asset);
            if (children != null && children.length > 0) {
                copyAssetDir(assets, asset, new File(dir, name));
            } else {
                dir.mkdirs();
                copyAsset(assets, asset, new File(dir, name));
            }
        }
    }

    private static void copyAsset(AssetManager assets, String asset, File target) throws IOException {
        InputStream in = assets.open(asset);
        OutputStream out = null;
        try {
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }
    }
}
