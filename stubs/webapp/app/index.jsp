user: <%= request.getRemoteUser() %>, ZBCDComCode: <%= session.getAttribute("ZBCDComCode") %>
