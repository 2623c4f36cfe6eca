/*
 * Checks image files by their extension and reads image dimensions with ImageIO.
 */
package com.ixtafen.common.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;

/**
 * 多媒体文件工具
 */
public class Multimedia {

    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp");

    /**
     * 按扩展名判断是否图片文件
     */
    public static boolean isImageFile(String path) {
        // Lowercasing lets "PHOTO.JPG" match; a path without an extension is not an image.
        return IMAGE_EXTENSIONS.contains(FilenameUtils.getExtension(path).toLowerCase());
    }

    /**
     * 图片尺寸
     *
     * @return {宽, 高}
     */
    public static int[] getImageSize(File file) throws IOException {
        // ImageIO.read returns null when no reader knows the format, so such a file ends in
        // NullPointerException.
        BufferedImage image = ImageIO.read(file);
        return new int[]{image.getWidth(), image.getHeight()};
    }
}
