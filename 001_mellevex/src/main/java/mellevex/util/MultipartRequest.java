package mellevex.util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import mellevex.imsession.IMEnvBase;

/**
 * The parameters of a form posted as multipart/form-data: a field's value, and for a file field
 * the path of the uploaded file, saved in $TMP (empty when no file was chosen), which the caller
 * moves away or deletes. Any other request gives its own parameters.
 */
public class MultipartRequest {

	private final HttpServletRequest m_request;
	private final Map<String, String> m_params = new HashMap<String, String>();
	private final boolean m_bMultipart;

	public MultipartRequest(HttpServletRequest request) throws IOException {
		m_request = request;
		m_bMultipart = ServletFileUpload.isMultipartContent(request);
		if (!m_bMultipart) return;
		try {
			for (FileItem item : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request)) {
				if (item.isFormField()) {
					m_params.put(item.getFieldName(), item.getString("UTF-8"));
				} else {
					File dir = new File(IMEnvBase.getEnv("TMP"));
					dir.mkdirs();
					File file = File.createTempFile("upload", null, dir);
					item.write(file);
					m_params.put(item.getFieldName(), file.getPath());
				}
			}
		} catch (Exception e) {
			throw new IOException("Cannot read the upload: " + e.getMessage(), e);
		}
	}

	public String getParameter(String name) {
		return !m_bMultipart ? m_request.getParameter(name) : m_params.get(name);
	}
}
