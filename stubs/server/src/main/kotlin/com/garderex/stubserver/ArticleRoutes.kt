/*
 * Notes and videos ("book") of the stand-in business API, under /api/front: the feed and its search, video
 * pages, detail, publish/edit/delete, comments, the like/collect/follow toggle, a user's liked, collected and
 * own notes, follow counts and lists, user search, another user's panel, the content articles and the image
 * audit. State in memory, started from seed.json's "articles"; types: 1 note, 2 video; status 0 draft, 2 published
 * (the app saves 0 for a draft and 1 to publish, and asks for its drafts with status 2).
 */
package com.garderex.stubserver

import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.put

private val BOOK_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
private fun now(): String = LocalDateTime.now(CHINA).format(BOOK_TIME)

class Book(
    val id: Long, val userId: Long, @Volatile var type: Int, @Volatile var status: Int, @Volatile var title: String,
    @Volatile var content: String, @Volatile var images: List<String>, @Volatile var videoUrl: String?,
    @Volatile var createTime: String, val seedLikes: Long,
)

class BookComment(
    val id: Long, val bookId: Long, val userId: Long, val content: String, val parentId: Long, val replyId: Long,
    val oneLevelId: Long, val createTime: String,
)

/** The notes of one server start, with who liked or collected which, who follows whom, and the comments. */
class BookState(private val state: State) {
    val books = CopyOnWriteArrayList(state.list("articles").map { a ->
        Book(
            id = a.str("id")!!.toLong(), userId = a.str("userId")!!.toLong(), type = a.str("type")?.toInt() ?: 1,
            status = a.str("status")?.toInt() ?: 2, title = a.str("title").orEmpty(), content = a.str("content").orEmpty(),
            images = listOfNotNull(a.str("coverImage")), videoUrl = a.str("videoUrl"), createTime = a.str("createTime").orEmpty(),
            seedLikes = a.str("likeCount")?.toLong() ?: 0,
        )
    })
    /** Marks by kind (0 like, 1 collect, 3 comment like): (userId, target id). */
    val marks = ConcurrentHashMap<Int, MutableSet<Pair<Long, Long>>>()
    /** (follower, followed). */
    val follows: MutableSet<Pair<Long, Long>> = ConcurrentHashMap.newKeySet()
    val comments = CopyOnWriteArrayList<BookComment>()

    fun marked(kind: Int, userId: Long?, target: Long) = userId != null && marks[kind]?.contains(userId to target) == true
    fun count(kind: Int, target: Long) = marks[kind]?.count { it.second == target } ?: 0
    fun likes(book: Book) = book.seedLikes + count(0, book.id)

    fun cover(book: Book) = book.images.firstOrNull().orEmpty()

    fun item(book: Book, viewer: Long?) = buildJsonObject {
        val author = state.user(book.userId)
        put("id", book.id); put("title", book.title); put("coverImage", cover(book))
        put("userName", author?.nickname.orEmpty()); put("usePicture", author?.avatar.orEmpty())
        put("likeCount", likes(book)); put("likeMark", marked(0, viewer, book.id)); put("type", book.type)
        put("userId", book.userId); put("status", book.status); put("createTime", book.createTime)
    }

    fun detail(book: Book, viewer: Long?) = buildJsonObject {
        val author = state.user(book.userId)
        put("id", book.id); put("title", book.title); put("content", book.content)
        put("imageUrlList", JsonArray(book.images.map { JsonPrimitive(it) })); put("userId", book.userId)
        put("userName", author?.nickname.orEmpty()); put("usePicture", author?.avatar.orEmpty())
        put("publishTime", book.createTime); put("likeCount", likes(book)); put("likeMark", marked(0, viewer, book.id))
        put("collectCount", count(1, book.id)); put("collectMark", marked(1, viewer, book.id))
        put("commentCount", comments.count { it.bookId == book.id })
        put("followMark", viewer != null && (viewer to book.userId) in follows)
        book.videoUrl?.let { put("videoUrl", it) }; put("type", book.type)
        put("coverImage", cover(book))
    }

    fun comment(c: BookComment, viewer: Long?, book: Book): JsonObject = buildJsonObject {
        val author = state.user(c.userId)
        put("id", c.id); put("userId", c.userId); put("userName", author?.nickname.orEmpty())
        put("usePicture", author?.avatar.orEmpty()); put("content", c.content); put("createTime", c.createTime)
        put("likeCount", count(3, c.id)); put("likeMark", marked(3, viewer, c.id)); put("authorMark", c.userId == book.userId)
        put("parentId", c.parentId); put("oneLevelId", c.oneLevelId)
        comments.firstOrNull { it.id == c.replyId && c.replyId != c.parentId }?.let {
            put("replyName", state.user(it.userId)?.nickname.orEmpty()); put("replyMark", true)
        }
        if (c.parentId == 0L) {
            val replies = comments.filter { it.oneLevelId == c.id }
            put("replyCount", replies.size)
            put("replyList", JsonArray(replies.map { comment(it, viewer, book) }))
        }
    }

    fun userItem(user: User, viewer: Long?) = buildJsonObject {
        put("userId", user.userId); put("userName", user.nickname); put("usePicture", user.avatar.orEmpty())
        put("followMark", viewer != null && (viewer to user.userId) in follows); user.mark?.let { put("mark", it) }
    }

    /** Published notes, newest first. */
    fun published() = books.filter { it.status == 2 }.sortedByDescending { it.createTime }
}

private val bookStates: MutableMap<State, BookState> = Collections.synchronizedMap(IdentityHashMap())

/** The notes of the running server start. */
private val books: BookState get() = bookStates.getOrPut(StubServer.state) { BookState(StubServer.state) }

private fun ApplicationCall.viewer(): Long? = StubServer.state.userOf(request.headers[AUTH_HEADER])?.userId
private fun ApplicationCall.int(name: String, default: Int) = request.queryParameters[name]?.toIntOrNull() ?: default
private fun ApplicationCall.long(name: String) = request.queryParameters[name]?.toLongOrNull()

private suspend fun ApplicationCall.signedIn(): Long? =
    viewer() ?: run { fail("登录已过期，请重新登录", 401); null }

fun Route.articleRoutes() {
    // range 0: all published notes (sortType 2 by likes), range 1: notes of the users the viewer follows.
    get("book/page") {
        val viewer = call.viewer()
        val keyword = call.request.queryParameters["keyword"]?.trim().orEmpty()
        var list = books.published()
        if (call.int("range", 0) == 1) list = list.filter { viewer != null && (viewer to it.userId) in books.follows }
        if (keyword.isNotEmpty()) list = list.filter { keyword in it.title || keyword in it.content }
        if (call.int("sortType", 1) == 2) list = list.sortedByDescending { books.likes(it) }
        call.ok(page(list.map { books.item(it, viewer) }, call.int("page", 1), call.int("limit", 20)))
    }
    // The video pager starts at the requested video, then the other published videos.
    get("book/videopage/") {
        val viewer = call.viewer()
        val id = call.long("id")
        val videos = books.published().filter { it.type == 2 }.sortedByDescending { it.id == id }
        call.ok(page(videos.map { b ->
            JsonObject(books.detail(b, viewer).filterKeys { it != "imageUrlList" && it != "publishTime" })
        }, call.int("page", 1), call.int("limit", 10)))
    }
    get("book/detail/{id}") {
        val book = books.books.firstOrNull { it.id == call.parameters["id"]?.toLongOrNull() }
        val viewer = call.viewer()
        if (book == null || (book.status != 2 && book.userId != viewer)) return@get call.fail("笔记不存在")
        call.ok(books.detail(book, viewer))
    }
    post("book/save") {
        val user = call.signedIn() ?: return@post
        val body = call.body()
        val title = body.str("title").orEmpty().trim()
        if (title.isEmpty()) return@post call.fail("请输入标题")
        val images = body["imageUrlList"]?.jsonArray?.mapNotNull { (it as? JsonPrimitive)?.content }.orEmpty()
        val id = body.str("id")?.toLongOrNull()
        val existing = id?.let { i -> books.books.firstOrNull { it.id == i } }
        if (id != null && existing?.userId != user) return@post call.fail("笔记不存在")
        val book = existing ?: Book(
            StubServer.state.nextId(), user, 1, 2, title, "", emptyList(), null, now(), 0,
        ).also { books.books += it }
        book.title = title; book.content = body.str("content").orEmpty(); book.images = images
        book.type = body.str("type")?.toIntOrNull() ?: 1; book.status = body.str("status")?.toIntOrNull()?.let { if (it == 1) 2 else it } ?: 2
        book.videoUrl = body.str("videoUrl")?.takeIf { it.isNotBlank() }
        if (existing != null) book.createTime = now()
        call.ok(buildJsonObject { put("id", book.id) })
    }
    post("book/delete/{id}") {
        val user = call.signedIn() ?: return@post
        val removed = books.books.removeIf { it.id == call.parameters["id"]?.toLongOrNull() && it.userId == user }
        if (!removed) return@post call.fail("笔记不存在")
        call.ok()
    }
    get("book/commentOne") {
        val viewer = call.viewer()
        val book = books.books.firstOrNull { it.id == call.long("bookId") } ?: return@get call.fail("笔记不存在")
        val top = books.comments.filter { it.bookId == book.id && it.parentId == 0L }.sortedByDescending { it.id }
        call.ok(page(top.map { books.comment(it, viewer, book) }, call.int("page", 1), call.int("limit", 20)))
    }
    post("book/comment/add") {
        val user = call.signedIn() ?: return@post
        val body = call.body()
        val book = books.books.firstOrNull { it.id == body.str("bookId")?.toLongOrNull() } ?: return@post call.fail("笔记不存在")
        val content = body.str("content").orEmpty().trim()
        if (content.isEmpty()) return@post call.fail("请输入评论内容")
        val parentId = body.str("parentId")?.toLongOrNull() ?: 0L
        books.comments += BookComment(
            StubServer.state.nextId(), book.id, user, content, parentId, body.str("replyId")?.toLongOrNull() ?: 0L,
            body.str("oneLevelId")?.toLongOrNull() ?: parentId, now(),
        )
        call.ok()
    }
    post("book/comment/del/{id}") {
        val user = call.signedIn() ?: return@post
        val id = call.parameters["id"]?.toLongOrNull()
        val comment = books.comments.firstOrNull { it.id == id && it.userId == user } ?: return@post call.fail("评论不存在")
        books.comments.removeIf { it.id == comment.id || it.oneLevelId == comment.id }
        call.ok()
    }
    // type 0 like, 1 collect (bookId), 2 follow (followedId), 3 comment like (commentId): each call flips the mark.
    post("book/toggle") {
        val user = call.signedIn() ?: return@post
        val body = call.body()
        val type = body.str("type")?.toIntOrNull() ?: return@post call.fail("参数错误")
        if (type == 2) {
            val followed = body.str("followedId")?.toLongOrNull()?.takeIf { StubServer.state.user(it) != null }
                ?: return@post call.fail("用户不存在")
            if (followed == user) return@post call.fail("不能关注自己")
            if (!books.follows.remove(user to followed)) books.follows += user to followed
            return@post call.ok()
        }
        val target = (if (type == 3) body.str("commentId") else body.str("bookId"))?.toLongOrNull()
            ?: return@post call.fail("参数错误")
        val set = books.marks.getOrPut(type) { ConcurrentHashMap.newKeySet() }
        if (!set.remove(user to target)) set += user to target
        call.ok()
    }
    // type 2: the user's own notes (the owner's drafts with status 2), 1: collected, 0: liked.
    get("book/likeCollect/page") {
        val viewer = call.signedIn() ?: return@get
        val userId = call.long("userId") ?: viewer
        val status = call.long("status")?.toInt()
        val list = when (call.int("type", 2)) {
            2 -> books.books.filter {
                it.userId == userId && when {
                    userId != viewer -> it.status == 2
                    status == 2 -> it.status == 0
                    else -> true
                }
            }
            else -> books.published().filter { books.marked(call.int("type", 2), userId, it.id) }
        }.sortedByDescending { it.createTime }
        call.ok(page(list.map { books.item(it, viewer) }, call.int("page", 1), call.int("limit", 20)))
    }
    get("book/like/Num/{uid}") {
        val viewer = call.viewer()
        val uid = call.parameters["uid"]?.toLongOrNull() ?: return@get call.fail("用户不存在")
        call.ok(buildJsonObject {
            put("followCount", books.follows.count { it.first == uid }); put("fansCount", books.follows.count { it.second == uid })
            put("likeCount", books.books.filter { it.userId == uid }.sumOf { books.count(0, it.id) })
            put("collectCount", books.books.filter { it.userId == uid }.sumOf { books.count(1, it.id) })
            put("followMark", viewer != null && (viewer to uid) in books.follows)
        })
    }
    // followType 0: whom the user follows, 1: the user's fans.
    get("book/follow/list") {
        val viewer = call.signedIn() ?: return@get
        val uid = call.long("userId") ?: viewer
        val ids = if (call.int("followType", 0) == 0) books.follows.filter { it.first == uid }.map { it.second }
        else books.follows.filter { it.second == uid }.map { it.first }
        val users = ids.mapNotNull { StubServer.state.user(it) }.map { books.userItem(it, viewer) }
        call.ok(page(users, call.int("page", 1), call.int("limit", 20)))
    }
    get("book/user/search") {
        val viewer = call.viewer()
        val keyword = call.request.queryParameters["keyword"]?.trim().orEmpty()
        val users = StubServer.state.users.filter { it.status && keyword.isNotEmpty() && keyword in it.nickname }
        call.ok(page(users.map { u ->
            buildJsonObject {
                put("id", u.userId); put("nickname", u.nickname); put("avatar", u.avatar.orEmpty())
                put("followed", viewer != null && (viewer to u.userId) in books.follows)
            }
        }, call.int("page", 1), call.int("limit", 20)))
    }
    get("other/{uid}") {
        val user = call.parameters["uid"]?.toLongOrNull()?.let { StubServer.state.user(it) } ?: return@get call.fail("用户不存在")
        call.ok(buildJsonObject {
            put("userId", user.userId); put("nickname", user.nickname); put("avatar", user.avatar.orEmpty())
            user.mark?.let { put("mark", it) }; put("svip", user.svip); put("realNameVerified", user.realNameVerified)
            user.addres?.let { put("addres", it) }; put("level", user.level); put("medalList", JsonArray(emptyList()))
        })
    }
    // Content articles are the published notes read as plain articles.
    get("article/info") {
        val book = books.books.firstOrNull { it.id == call.long("id") && it.status == 2 } ?: return@get call.fail("文章不存在")
        call.ok(buildJsonObject {
            put("title", book.title); put("author", StubServer.state.user(book.userId)?.nickname.orEmpty())
            put("content", book.content); put("createTime", book.createTime)
        })
    }
    // Uploaded images of this server pass; any other address is rejected.
    post("image/audit") {
        call.signedIn() ?: return@post
        val body = call.body()
        val url = body.str("imageUrl").orEmpty()
        call.ok(buildJsonObject {
            put("scene", body.str("scene").orEmpty()); put("imageUrl", url)
            put("status", if ("/uploads/" in url) "PASS" else "REJECT")
        })
    }
}
