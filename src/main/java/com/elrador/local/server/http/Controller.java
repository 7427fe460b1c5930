package com.elrador.local.server.http;

import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.LocalServerFileService;
import com.elrador.util.APIHelper;
import com.elrador.util.JSONWriter;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mortbay.servlet.QoSFilter;

/**
 * Base servlet that dispatches each request to the declared method
 * named by the request's path info.
 */
public abstract class Controller extends HttpServlet {

    private static final Log log = LogFactory.getLog("com.elrador.local.server.http.Controller");
    private final Map<String, Method> actionMapping = new ConcurrentHashMap<String, Method>();

    /**
     * Sends the status code with a body holding only the status.
     */
    protected void send(HttpServletRequest request, HttpServletResponse response, int status) throws IOException {
        send(request, response, status, new HashMap<String, Object>());
    }

    protected void send(HttpServletRequest request, HttpServletResponse response, int status, Map<String, Object> content) throws IOException {
        content.put("status", status);

        String string = new JSONWriter().write(content);

        // Since we're using status for errors, in jsonp responses we need to send 200s always.
        String jsonpCallback = request.getParameter("jsonp");
        if (StringUtils.isNotEmpty(jsonpCallback)) {
            status = 200;
            string = jsonpCallback + "(" + string + ");";
        }

        response.setStatus(status);

        if (StringUtils.isNotEmpty(string)) {
            response.setContentType("text/javascript");
            response.setContentLength(string.getBytes(response.getCharacterEncoding()).length);
            response.getWriter().print(string);
        } else {
            response.setContentLength(0);
        }
    }

    /**
     * Sends 200 with a status-only body.
     */
    protected void sendOk(HttpServletRequest request, HttpServletResponse response) throws IOException {
        sendOk(request, response, new HashMap<String, Object>());
    }

    protected void sendOk(HttpServletRequest request, HttpServletResponse response, Map<String, Object> content) throws IOException {
        send(request, response, 200, content);
    }

    protected void sendResetContent(HttpServletRequest request, HttpServletResponse response, Map<String, Object> content) throws IOException {
        send(request, response, 205, content);
    }

    /**
     * Sends 408 with a status-only body.
     */
    protected void sendTimeout(HttpServletRequest request, HttpServletResponse response) throws IOException {
        send(request, response, 408);
    }

    /**
     * Sends 404 with a status-only body.
     */
    protected void sendNotFound(HttpServletRequest request, HttpServletResponse response) throws IOException {
        sendNotFound(request, response, new HashMap<String, Object>());
    }

    protected void sendNotFound(HttpServletRequest request, HttpServletResponse response, Map<String, Object> content) throws IOException {
        send(request, response, 404, content);
    }

    /**
     * Sends 500 with a status-only body.
     */
    protected void sendError(HttpServletRequest request, HttpServletResponse response) throws IOException {
        sendError(request, response, new HashMap<String, Object>());
    }

    protected void sendError(HttpServletRequest request, HttpServletResponse response, Map<String, Object> content) throws IOException {
        send(request, response, 500, content);
    }

    /**
     * PathInfo will always have a leading slash. This trims that
     * off. For example "/foo" becomes "foo".
     */
    static String getAction(ServletRequest servletRequest) {
        if (servletRequest instanceof HttpServletRequest) {
            HttpServletRequest request = (HttpServletRequest) servletRequest;
            String pathInfo = request.getPathInfo();
            if (StringUtils.isNotEmpty(pathInfo)) {
                return pathInfo.substring(1);
            }
        }
        return null;
    }

    @Override
    public void service(ServletRequest servletRequest, ServletResponse servletResponse) throws ServletException, IOException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;

        String action = getAction(servletRequest);
        if (StringUtils.isNotEmpty(action)) {
            try {
                Method method = actionMapping.get(action);
                if (method == null) {
                    Class<? extends Controller> klass = getClass();
                    method = klass.getDeclaredMethod(action, HttpServletRequest.class, HttpServletResponse.class);
                    actionMapping.put(action, method);
                }
                if (method == null) {
                    throw new NoSuchMethodException();
                }

                if (beforeFilter(request, response, action)) {
                    method.invoke(this, request, response);
                }
            } catch (NoSuchMethodException nsme) {
                sendNotFound(request, response);
            } catch (Exception e) {
                log.error("Controller error", e);
                throw new ServletException("controller error", e);
            }
        } else {
            sendNotFound(request, response);
        }
    }


    /**
     * Extracts a local server file from the request based on the query parameters.
     * Can find a LocalServerFile based on id or path.
     */
    protected LocalServerFile resolveLocalServerFile(HttpServletRequest request) {
        LocalServerFileService localServerFileService = LocalServerFileService.getInstance();

        // Several parameter names are accepted for the id.
        String fileId = getFileIdParam(request);
        long id = APIHelper.getLongValueOf(fileId, -2);
        if (id != -2) {
            LocalServerFile localServerFile = localServerFileService.findById(id, true, true);
            if (localServerFile != null) {
                return localServerFile;
            }
        }

        String relativePath = request.getParameter("path");
        if (StringUtils.isNotEmpty(relativePath)) {
            LocalServerFile localServerFile = localServerFileService.findByPath(relativePath, true, false);
            if (localServerFile != null) {
                return localServerFile;
            }
        }

        return null;
    }

    private String getFileIdParam(HttpServletRequest request) {
        String fileId = request.getParameter("file_id");
        if (StringUtils.isEmpty(fileId)) {
            fileId = request.getParameter("fileId");
        }
        if (StringUtils.isEmpty(fileId)) {
            fileId = request.getParameter("local_server_file_id");
        }
        if (StringUtils.isEmpty(fileId)) {
            fileId = request.getParameter("localServerFileId");
        }
        if (StringUtils.isEmpty(fileId)) {
            String userAgent = request.getHeader("User-Agent");
            if ("ZumoCast".equals(userAgent) || "ZumoPod".equals(userAgent)) {
                // These clients may pass the id as remote_id instead.
                fileId = request.getParameter("remote_id");
            }
        }
        return fileId;
    }

    /**
     * The QoSFilter class has a method to decide the priority of a request
     * based on the servlet request. We want to use name of the action
     * instead of the entire request so we compute it here and feed it into the QosFilter.
     * 
     * See jetty's QoSFilter javadocs for more info on how this works.
     * @return Returns a QosFilter that is configured properly.
     */
    QoSFilter getQoSFilter() {
        return new QoSFilter() {
            protected int getPriority(ServletRequest servletRequest) {
                String action = getAction(servletRequest);
                if (StringUtils.isNotEmpty(action)) {
                    return Controller.this.getPriority(action);
                }
                return 0;
            }
        };
    }

    /**
     * Subclasses should implement this method to set QoSFilter priorities
     * for their controllers. 
     */
    protected int getPriority(String action) {
        return 0;
    }


    /**
     * Common code needed by all servlets in the controller.
     * @return If false, don't continue processing request.
     */
    protected boolean beforeFilter(HttpServletRequest request, HttpServletResponse response, String action) throws IOException {
        return true;
    }

}
