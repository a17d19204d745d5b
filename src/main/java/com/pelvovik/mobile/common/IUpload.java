/*
 * Declares upload and image operations for avatars, group logos, group images, note images,
 * destination images and attachments, taking bitmaps or file paths; some take a Handler, and
 * uploadNoteImg returns a Future.
 */
package com.pelvovik.mobile.common;

import android.graphics.Bitmap;
import android.os.Handler;

import java.util.concurrent.Future;

public interface IUpload {

    void uploadAvatar(final Bitmap avatar,final Long id);

    void uploadGroupLogo(final Bitmap logo, String groupName);

    void compressImage(Bitmap bmp, final int width, final int height, final int quality);

    void uploadDestImg(final Bitmap avatar,final Long id);

    void uploadGroupImage(final long groupId, String path, Handler mHandler);

    Future uploadNoteImg(final String path, Handler mHandler);

    void uploadAttach(final Bitmap avatar, final Long destId, String fileName);
}
