<%@ page contentType="text/plain" %>user: <%= request.getRemoteUser() %>
