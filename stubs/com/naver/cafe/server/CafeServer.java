// Stand-in for the Naver Cafe server, which can't be had here: a small working server on this
// machine (the glink_server_url setting) holding one cafe's articles, comments, likes and members in
// memory, and serving the article page with its glink:// links and the JSON that the SDK's Requests
// ask for. A token is "account:expiry" (the Naver login stand-in's); an expired one gives error 024.
package com.naver.cafe.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class CafeServer {
    static final int PAGE_SIZE = 20;

    private final HttpServer server;
    private final int cafeId;
    private final String base;
    private final Map<String, Member> members = new HashMap<>();
    private final Map<Integer, Article> articles = new LinkedHashMap<>();
    private int nextId = 1;

    static class Member {
        final String id;
        final String nickname;
        boolean cafeMember;

        Member(String id, String nickname, boolean cafeMember) {
            this.id = id;
            this.nickname = nickname;
            this.cafeMember = cafeMember;
        }
    }

    static class Article {
        final int id;
        final String writerId;
        String subject;
        String content;
        final List<String> images = new ArrayList<>();
        final Set<String> likes = new HashSet<>();
        final List<Comment> comments = new ArrayList<>();

        Article(int id, String writerId, String subject, String content) {
            this.id = id;
            this.writerId = writerId;
            this.subject = subject;
            this.content = content;
        }
    }

    static class Comment {
        final int id;
        final String writerId;
        final int refCommentId;
        String content;

        Comment(int id, String writerId, int refCommentId, String content) {
            this.id = id;
            this.writerId = writerId;
            this.refCommentId = refCommentId;
            this.content = content;
        }
    }

    /** A cafe with its manager's first article (two photos, a comment), and one of the local player's. */
    public CafeServer(int port, int cafeId) throws IOException {
        this.cafeId = cafeId;
        base = "http://127.0.0.1:" + port + "/cafes/" + cafeId;
        members.put("manager", new Member("manager", "Cafe manager", true));
        Article welcome = add(new Article(nextId++, "manager", "Welcome to the cafe", "Say hello below."));
        welcome.images.add(base + "/images/1.png");
        welcome.images.add(base + "/images/2.png");
        welcome.comments.add(new Comment(nextId++, "manager", -1, "First!"));
        add(new Article(nextId++, "player", "My first post", "Hello, cafe."));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        int cafeId = args.length > 1 ? Integer.parseInt(args[1]) : 27612483;
        new CafeServer(port, cafeId).start();
        System.out.println("cafe " + cafeId + " served at http://127.0.0.1:" + port);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private Article add(Article article) {
        articles.put(article.id, article);
        return article;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().split("/");
            Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
            params.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            if (path.length < 4 || !path[1].equals("cafes") || !path[2].equals(String.valueOf(cafeId))) {
                send(exchange, 404, "application/json", error("404", "No such cafe").getBytes(StandardCharsets.UTF_8));
            } else if (path[3].equals("images")) {
                send(exchange, 200, "image/png", image(path[4]));
            } else {
                boolean post = exchange.getRequestMethod().equals("POST");
                String answer = answer(exchange.getRequestHeaders().getFirst("Authorization"), post,
                        List.of(path).subList(3, path.length), params);
                boolean page = answer.startsWith("<");
                send(exchange, 200, page ? "text/html" : "application/json", answer.getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "application/json", error("400", String.valueOf(e)).getBytes(StandardCharsets.UTF_8));
        }
    }

    private String answer(String authorization, boolean post, List<String> path, Map<String, String> params) {
        String token = authorization == null ? null : authorization.replaceFirst("^Bearer ", "");
        boolean expired = token != null && Long.parseLong(token.substring(token.lastIndexOf(':') + 1))
                < System.currentTimeMillis();
        Member user = token == null || expired ? null : members.computeIfAbsent(
                token.substring(0, token.lastIndexOf(':')), id -> new Member(id, id, false));
        String what = path.get(0);
        if (what.equals("articles") && path.size() == 1) {
            List<String> list = new ArrayList<>();
            articles.values().forEach(a -> list.add(obj("id", a.id, "subject", a.subject, "writerId", a.writerId).text));
            return ok(array(list));
        }
        Article article = what.equals("articles") ? articles.get(Integer.parseInt(path.get(1))) : null;
        String action = path.size() > 2 ? path.get(2) : "";
        if (article != null && !post && action.isEmpty()) {
            return page(article, user, expired, "sdk".equals(params.get("option")));
        }
        if (article != null && !post && action.equals("comments")) {
            return ok(comments(article, Integer.parseInt(params.getOrDefault("page", "1"))));
        }
        if (expired) {
            return error("024", "Your login has expired. Please log in again.");
        }
        if (user == null) {
            return error("024", "Please log in.");
        }
        if (what.equals("members")) {
            if (post) {
                user.cafeMember = true;
                return ok(null);
            }
            Member member = path.get(1).equals("me") ? user : members.get(path.get(1));
            if (member == null) {
                return error("member", "No such member.");
            }
            long count = articles.values().stream().filter(a -> a.writerId.equals(member.id)).count();
            return obj("success", true, "nickname", member.nickname, "isCafeMember", member.cafeMember,
                    "articleCount", count).text;
        }
        if (article == null) {
            return error("article", "The article has been deleted.");
        }
        if (action.equals("meta")) {
            return obj("success", true, "isCafeMember", user.cafeMember, "nickname", user.nickname,
                    "subject", article.subject, "content", article.content).text;
        }
        if (!user.cafeMember) {
            return error("join", "Join the cafe first.");
        }
        switch (action) {
            case "likes":
                if (!article.likes.remove(user.id)) {
                    article.likes.add(user.id);
                }
                return ok(obj("likeCount", article.likes.size(), "liked", article.likes.contains(user.id)));
            case "comments":
                return comment(article, user, path, params);
            case "delete":
            case "":
                if (!article.writerId.equals(user.id)) {
                    return error("writer", "Only the writer can change this article.");
                }
                if (action.equals("delete")) {
                    articles.remove(article.id);
                    return ok(obj("articleId", article.id));
                }
                article.subject = params.get("subject");
                article.content = params.get("content");
                return ok(obj("articleId", article.id));
            default:
                return error("404", "No such request.");
        }
    }

    private String comment(Article article, Member user, List<String> path, Map<String, String> params) {
        int commentId = Integer.parseInt(path.size() > 3 ? path.get(3) : params.getOrDefault("commentId", "-1"));
        if (commentId == -1) {
            String content = params.get("content");
            if (content == null || content.trim().isEmpty()) {
                return error("content", "Write a comment first.");
            }
            Comment comment = new Comment(nextId++, user.id,
                    Integer.parseInt(params.getOrDefault("refCommentId", "-1")), content);
            article.comments.add(comment);
            return ok(json(comment));
        }
        Comment comment = article.comments.stream().filter(c -> c.id == commentId).findFirst().orElse(null);
        if (comment == null || !comment.writerId.equals(user.id)) {
            return error("writer", "Only the writer can change this comment.");
        }
        if (path.size() > 4 && path.get(4).equals("delete")) {
            article.comments.remove(comment);
            return ok(obj("commentId", commentId));
        }
        comment.content = params.get("content");
        return ok(json(comment));
    }

    private Json comments(Article article, int page) {
        List<String> list = new ArrayList<>();
        int from = Math.min((page - 1) * PAGE_SIZE, article.comments.size());
        article.comments.subList(from, Math.min(from + PAGE_SIZE, article.comments.size()))
                .forEach(c -> list.add(json(c).text));
        return obj("page", page, "totalCount", article.comments.size(), "comments", array(list));
    }

    private Json json(Comment comment) {
        return obj("id", comment.id, "writerId", comment.writerId, "writer", members.get(comment.writerId).nickname,
                "refCommentId", comment.refCommentId, "content", comment.content);
    }

    /** The article page; in the SDK (option sdk) with its glink:// actions and the functions it calls. */
    private String page(Article article, Member user, boolean expired, boolean sdk) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta name=\"viewport\" "
                + "content=\"width=device-width\"><title>" + escape(article.subject) + "</title><script>\n"
                + "function el(id) { return document.getElementById(id); }\n"
                + "function esc(t) { var d = document.createElement('div'); d.textContent = t; return d.innerHTML; }\n"
                + "function html(c) { return '<li id=\"c' + c.id + '\"><b>' + esc(c.writer) + '</b> ' + esc(c.content)"
                + " + ' <a href=\"glink://createComment?refCommentId=' + c.id + '&targetMemberId=' + c.writerId"
                + " + '\">reply</a> <a href=\"glink://updateComment?commentId=' + c.id + '&content='"
                + " + encodeURIComponent(c.content) + '\">edit</a> <a href=\"glink://deleteComment?commentId='"
                + " + c.id + '\">delete</a></li>'; }\n"
                + "function addComment(c) { el('comments').insertAdjacentHTML('beforeend', html(c)); }\n"
                + "function modifyComment(c) { el('c' + c.id).outerHTML = html(c); }\n"
                + "function removeComment(r) { el('c' + r.commentId).remove(); }\n"
                + "function likeIt(l) { el('likes').textContent = l.likeCount; }\n"
                + "function listComments(p) { el('comments').innerHTML = p.comments.map(html).join('');"
                + " el('more').href = 'glink://readComments?page=' + (p.page + 1); }\n"
                + "</script></head><body>");
        if (expired) {
            html.append("<p>{\"error_code\":\"024\"}</p>");
        }
        if (sdk) {
            html.append("<a href=\"glink://back\">Back</a> ");
            html.append(user == null ? "<a href=\"glink://login\">Log in</a>" : "<a href=\"glink://joinCafe\">Profile</a>");
        }
        html.append("<h1>").append(escape(article.subject)).append("</h1><a href=\"glink://goProfile?userId=")
                .append(article.writerId).append("&isWriter=true\">").append(escape(members.get(article.writerId).nickname))
                .append("</a><p>").append(escape(article.content)).append("</p>");
        StringBuilder photos = new StringBuilder();
        article.images.forEach(url -> photos.append("&imgUrl=").append(url));
        for (int i = 0; i < article.images.size(); i++) {
            html.append("<a href=\"glink://showArticlePhotoList?index=").append(i).append(photos)
                    .append("\"><img width=\"45%\" src=\"").append(article.images.get(i)).append("\"></a>");
        }
        html.append("<p><a href=\"glink://likeIt\">Like</a> <span id=\"likes\">").append(article.likes.size())
                .append("</span> · <a href=\"glink://updateArticle\">Edit</a> · <a href=\"glink://deleteArticle\">")
                .append("Delete</a></p><ul id=\"comments\"></ul><a id=\"more\" href=\"#\">More comments</a> · ")
                .append("<a href=\"glink://createComment\">Write a comment</a><script>listComments(")
                .append(comments(article, 1).text).append(");</script></body></html>");
        return html.toString();
    }

    /** A photo of one colour, a shade for each number. */
    private static byte[] image(String name) throws IOException {
        BufferedImage image = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.getHSBColor(name.hashCode() % 12 / 12f, 0.5f, 0.9f).getRGB();
        for (int x = 0; x < 320; x++) {
            for (int y = 0; y < 200; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String ok(Json returnValue) {
        return obj("success", true, "returnValue", returnValue).text;
    }

    private static String error(String code, String message) {
        return obj("success", false, "error", obj("errorCode", code, "errorMessage", message)).text;
    }

    /** JSON text that goes into a larger value as it is. */
    static class Json {
        final String text;

        Json(String text) {
            this.text = text;
        }
    }

    private static Json obj(Object... keyValues) {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < keyValues.length; i += 2) {
            Object value = keyValues[i + 1];
            json.append(i == 0 ? "" : ",").append(quote((String) keyValues[i])).append(':')
                    .append(value instanceof String ? quote((String) value)
                            : value instanceof Json ? ((Json) value).text : String.valueOf(value));
        }
        return new Json(json.append('}').toString());
    }

    private static Json array(List<String> values) {
        return new Json("[" + String.join(",", values) + "]");
    }

    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < 0x20 || c == '<') {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
