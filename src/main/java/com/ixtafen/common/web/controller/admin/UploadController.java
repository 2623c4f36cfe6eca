/*
 * Stores uploaded multipart files under the configured uploadPath and serves them back for
 * download. Upload accepts only extensions listed in uploadExtensions and renames each file to a
 * random UUID plus its lowercased extension. It returns per-file info that includes a fileId, the
 * Base64 of the stored file's absolute path. Download reverses that encoding to find the file and
 * sends it only if isInUploadPath confirms its canonical path lies inside uploadPath.
 */
package com.ixtafen.common.web.controller.admin;

import com.ixtafen.common.util.ConfigUtils;
import com.ixtafen.common.util.Multimedia;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

@Controller("uploadController")
@RequestMapping(value="/admin")
public class UploadController {

	@RequestMapping(value="/upload", method = { RequestMethod.GET , RequestMethod.POST})
	@ResponseBody
	public List<Map<String, Object>> upload(HttpServletRequest request, HttpServletResponse response) throws  IOException {
		// Requests that are not multipart fail this cast with a ClassCastException.
		MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest)request;
		String realPath = ConfigUtils.config.getProperty("uploadPath");
		// The separator argument is a set of characters, so entries may be split by commas, spaces
		// or both. Entries are compared with a lowercased extension, so they must be written in
		// lowercase.
		String[] uploadExtensions = StringUtils.split(ConfigUtils.config.getProperty("uploadExtensions"), ", ");
		
		List<Map<String, Object>> fileList = new ArrayList<Map<String, Object>>();
		Map<String, MultipartFile> fileMap = multipartRequest.getFileMap();  
		for (Map.Entry<String, MultipartFile> entry : fileMap.entrySet()) {
			Map<String, Object> fileInfo = new HashMap<String, Object>();
			MultipartFile multipartFile = entry.getValue();
			String originalFileName = multipartFile.getOriginalFilename();
			String extension = FilenameUtils.getExtension(originalFileName).toLowerCase();
			if (!ArrayUtils.contains(uploadExtensions, extension)) {
				throw new IllegalArgumentException("不允许上传的文件类型：" + extension);
			}
			// The stored name drops the original base name: "Photo.JPG" becomes a 32-character hex
			// UUID followed by ".jpg".
			String newFileName = UUID.randomUUID().toString().replaceAll("-", "") + "." + extension;
			File destFile = new File(realPath, newFileName);
			FileUtils.copyInputStreamToFile(multipartFile.getInputStream(), destFile);
			
			fileInfo.put("originalFileName", originalFileName);
			fileInfo.put("newFileName", newFileName);
			fileInfo.put("fileId", new String(Base64.encodeBase64(destFile.getAbsolutePath().getBytes())));
			// Size is reported in whole kilobytes by integer division, so a 1500-byte file gives 1
			// and anything under 1024 bytes gives 0.
			fileInfo.put("fileSize", FileUtils.sizeOf(destFile) / 1024);
			if (Multimedia.isImageFile(destFile.getPath())) {
				int[] imageSize = Multimedia.getImageSize(destFile);
				fileInfo.put("width", imageSize[0]);
				fileInfo.put("height", imageSize[1]);
			}
			
			fileList.add(fileInfo);
		}
		return fileList;
	}

	@RequestMapping(value = "/download", method = { RequestMethod.GET , RequestMethod.POST})
	public String download(String fileId, String fileName, HttpServletResponse response) throws Exception {
		// An empty fileId yields no file and takes the not-found branch below.
		File file = StringUtils.isEmpty(fileId) ? null : new File(new String(Base64.decodeBase64(fileId.getBytes())));
		if (file == null || !file.exists() || !isInUploadPath(file)){
			response.setContentType("text/html;charset=utf-8");
			response.getWriter().write("您下载的文件不存在！");
			return null;
		}
	
		if (!StringUtils.isEmpty(fileName)) {
			// A full-width percent sign is turned into '%' before the name is URL-decoded twice.
			// The name is then re-encoded as GBK bytes carried in an ISO8859-1 string for the
			// Content-Disposition header.
			fileName = URLDecoder.decode(URLDecoder.decode(fileName.replaceAll("％", "%"), "utf-8"), "utf-8");
			fileName = new String(fileName.getBytes("GBK"), "ISO8859-1");
		} else {
			fileName = file.getName();
		}
		byte[] data = FileUtils.readFileToByteArray(file);
		// reset clears any headers and buffered output written earlier, before the download
		// headers are set.
		response.reset();
		response.setContentType("APPLICATION/OCTET-STREAM");
		response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
		response.addHeader("Content-Length", "" + data.length);
		response.setContentType("application/octet-stream;charset=UTF-8");

		OutputStream outputStream = new BufferedOutputStream(response.getOutputStream());
		outputStream.write(data);
		outputStream.flush();
		outputStream.close();
		return null;
	}

	private static boolean isInUploadPath(File file) throws IOException {
		String uploadPath = ConfigUtils.config.getProperty("uploadPath");
		String base = new File(StringUtils.defaultString(uploadPath)).getCanonicalPath();
		// Appending the separator keeps a sibling directory from matching. With a base of /data/up
		// the prefix is /data/up/, so /data/upload/a.txt is rejected while /data/up/a.txt is
		// accepted.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return file.getCanonicalPath().startsWith(prefix);
	}
}
