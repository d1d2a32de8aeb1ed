/*
 * Drives the support screens of MainActivity under Robolectric and checks both what the Compose
 * tree shows and what the repository from TestSession.repo() reports. Each test signs in through
 * TestSession first. It then either launches the activity and navigates with account(), or calls
 * the repository directly. Replies, reviews and room events arrive asynchronously, so the helpers
 * poll the semantics tree (waitForText, countOf) or the repository (eventually) instead of
 * checking once. The last two tests use no UI: they check repository rules and the helpers
 * productRequestImage, openOrderTicketId and isRequestEditable.
 */
package com.priterio.app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.priterio.app.MainActivity
import com.priterio.app.TestSession
import com.priterio.app.data.ComplaintBody
import com.priterio.app.data.ProductRequestBody
import com.priterio.app.data.TicketBody
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Support against the stand-in: tickets, complaints, product requests and image uploads. */
@RunWith(AndroidJUnit4::class)
class SupportTest {
    /**
     * An empty compose rule sets no content of its own; it attaches to whatever activity
     * ActivityScenario launches, so each UI test must launch MainActivity before using it.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * A getter, not a stored value, so each access asks TestSession for the current repository;
     * this matters because signIn() runs inside each test, after the class is constructed.
     */
    private val repo get() = TestSession.repo()
    /**
     * 2048 bytes counting 0, 1, … 127, -128, … and wrapping every 256, so an upload round trip can
     * be compared byte for byte with assertArrayEquals.
     */
    private val image = ByteArray(2048) { it.toByte() }

    /**
     * Polls until some node whose text contains the given text exists (present = true) or none
     * does (present = false). waitUntil throws if ms passes first.
     */
    private fun waitForText(text: String, present: Boolean = true, ms: Long = 20_000) =
        rule.waitUntil(ms) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == present }

    /**
     * Waits up to 30 seconds for exactly count matching nodes, so it also fails when more appear
     * than expected; it is used to count one sender's message rows.
     */
    private fun countOf(text: String, count: Int) =
        rule.waitUntil(30_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size == count }

    /**
     * performScrollTo throws for a node with no scrollable parent, so the scroll is attempted
     * inside runCatching and the click happens either way. onNodeWithText needs exactly one match,
     * so the label must be unique on screen.
     */
    private fun click(text: String) = rule.onNodeWithText(text).run { runCatching { performScrollTo() }; performClick() }

    /**
     * Takes the index-th editable text node in tree order, so an index depends on how the current
     * screen lays out its fields.
     */
    private fun field(index: Int) = rule.onAllNodes(hasSetTextAction())[index]

    /**
     * Calls read up to 450 times with 200 ms pauses, about 90 seconds. It returns the first value
     * ok accepts through the non-local return from runBlocking. error() throws only after every
     * try fails.
     */
    private fun <T> eventually(read: suspend () -> T, ok: (T) -> Boolean): T = runBlocking {
        repeat(450) { read().let { if (ok(it)) return@runBlocking it }; Thread.sleep(200) }
        error("the stand-in did not get there")
    }

    /**
     * Runs block and returns the message of whatever it threw, or null if it completed, so a test
     * can compare an error text or assert success with assertNull.
     */
    private fun failure(block: suspend () -> Unit): String? = runBlocking { runCatching { block() }.exceptionOrNull()?.message }

    /** Opens [row] of the account hub, as a user reaches support. */
    private fun account(row: String) {
        // Waits for the account tab label before clicking, because the first screen may still be
        // loading right after launch.
        waitForText("حساب من")
        click("حساب من")
        waitForText(row)
        click(row)
    }

    /** Answers the photo picker the app just opened with [bytes] as the picked image. */
    private fun ActivityScenario<MainActivity>.pick(bytes: ByteArray) = onActivity { activity ->
        val file = File.createTempFile("picked", ".jpg").apply { writeBytes(bytes); deleteOnExit() }
        // Robolectric records activities started for result instead of running them. The newest
        // one is answered with RESULT_OK and a file Uri, as a picker would return its choice.
        // Calling this before the app opens the picker leaves nothing to answer.
        val shadow = shadowOf(activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /**
     * The ticket is created through the repository while the empty list is already on screen, so
     * its row can only appear through a live update, and its status is expected to reach answered
     * with no user action.
     */
    @Test
    fun ticketsListFollowsTheUsersTicketsLive() {
        TestSession.signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            account("تیکت‌های پشتیبانی")
            waitForText("هنوز تیکتی ثبت نکرده‌اید.")
            val ticket = runBlocking { repo.createTicket(TicketBody("کیف پول شارژ نشد", "مبلغ کم شد ولی شارژ نشد", "payment")) }
            // The room's "ticket" event brings the new ticket in, then the operator's answer.
            waitForText("کیف پول شارژ نشد")
            waitForText("پاسخ داده شده")
            assertEquals("answered", runBlocking { repo.ticket(ticket.id) }.status)
            click("سؤال متداول / تماس با پشتیبانی")
            waitForText("چگونه در مزایده شرکت کنم؟")
        }
    }

    /**
     * The category is picked by its label first; then the first editable field takes the subject
     * and the second the description.
     */
    @Test
    fun newTicketWithAnImageOpensItsThread() {
        TestSession.signIn()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            account("تیکت‌های پشتیبانی")
            click("تیکت جدید")
            waitForText("شرح مشکل")
            click("پرداخت")
            field(0).performTextInput(" ab ")
            field(1).performTextInput("مبلغ کم شد ولی کیف پول شارژ نشد")
            // The subject counts trimmed: two letters are too few.
            rule.onNodeWithText("ثبت تیکت").assertIsNotEnabled()
            // Replacing rather than appending leaves a valid subject in place, after which
            // submitting is expected to work.
            field(0).performTextReplacement("کیف پول شارژ نشد")
            // Opens the photo picker; pick() has to follow this click so that there is a started
            // activity to answer.
            click("انتخاب")
            scenario.pick(image)
            waitForText("تصویر پیوست شد")
            click("ثبت تیکت")
            // After submitting, the app is expected to open the new ticket's thread, showing its
            // waiting status and its first message.
            waitForText("منتظر پاسخ")
            waitForText("مبلغ کم شد ولی کیف پول شارژ نشد")
            // single() also proves the submit created exactly one ticket.
            val ticket = runBlocking { repo.tickets() }.single()
            assertEquals("payment" to "کیف پول شارژ نشد", ticket.category to ticket.subject)
            // The first message's attachment URL is downloaded and compared with the picked bytes,
            // showing the upload kept the file unchanged.
            assertArrayEquals(image, URL(ticket.messages.first().attachmentUrl).readBytes())
        }
    }

    /**
     * The ticket is created and answered before launch, so the thread opens with one message from
     * each side, and each count rises to two after the reply.
     */
    @Test
    fun ticketThreadTakesRepliesLiveAndCloses() {
        TestSession.signIn()
        val ticket = runBlocking { repo.createTicket(TicketBody("تحویل دیر شد", "سفارش هنوز نرسیده", "order")) }
        // Waiting for the first answer before launching gives the thread a known starting state.
        eventually({ repo.ticket(ticket.id) }) { it.status == "answered" }
        ActivityScenario.launch(MainActivity::class.java).use {
            account("تیکت‌های پشتیبانی")
            click("تحویل دیر شد")
            waitForText("سفارش هنوز نرسیده")
            // The reply box is taken as the first editable field on the thread screen.
            field(0).performTextInput("کی می‌رسد؟")
            click("ارسال")
            // The reply and the operator's answer to it come in through the room.
            countOf("شما •", 2)
            countOf("پشتیبانی •", 2)
            click("بستن")
            // Closing asks for confirmation in a dialog whose button has the same label, so a
            // plain text match would find two nodes; the dialog button is picked by its dialog
            // ancestor.
            rule.onNode(hasText("بستن") and hasAnyAncestor(isDialog())).performClick()
            waitForText("پاسخ شما", present = false)
            waitForText("بسته")
            assertEquals("closed", runBlocking { repo.ticket(ticket.id) }.status)
        }
    }

    /**
     * The complaint is filed through the repository and left until it reaches rejected, so the
     * screens show a finished history: the user's filing, the in-review step and the rejection
     * note.
     */
    @Test
    fun complaintListAndDetailShowTheOperatorsSteps() {
        TestSession.signIn()
        val filed = runBlocking { repo.createComplaint(ComplaintBody("auction", "101", "کالا با عکس فرق داشت", "رنگ کالا با عکس آگهی فرق داشت")) }
        // The user took no part in auction 101, so the operator takes it up and then rejects it.
        eventually({ repo.complaint(filed.id) }) { it.status == "rejected" }
        ActivityScenario.launch(MainActivity::class.java).use {
            account("شکایت‌ها")
            waitForText("رد شده")
            click("کالا با عکس فرق داشت")
            waitForText("رنگ کالا با عکس آگهی فرق داشت")
            waitForText("شما · ")
            waitForText("در حال رسیدگی")
            waitForText("شما در این مزایده شرکت نکرده‌اید؛ شکایت رد شد.")
        }
    }

    /**
     * Picks an auction target, then fills the id, title and description fields; the two-letter
     * title keeps the submit button disabled until it is replaced.
     */
    @Test
    fun newComplaintChecksItsFieldsAndOpensTheFiledComplaint() {
        TestSession.signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            account("شکایت‌ها")
            waitForText("هنوز شکایتی ثبت نکرده‌اید.")
            click("شکایت جدید")
            click("مزایده")
            waitForText("شناسه مزایده")
            // The auction's display number, as its pages show it.
            field(0).performTextInput("۱۰۰۱")
            field(1).performTextInput("ab")
            field(2).performTextInput("جعبه کالا باز شده بود")
            rule.onNodeWithText("ثبت شکایت").assertIsNotEnabled()
            field(1).performTextReplacement("جعبه باز")
            click("ثبت شکایت")
            // The detail screen of the filed complaint is expected to name the auction by its
            // title.
            waitForText("مزایده «گوشی موبایل گلکسی A55»")
            val complaint = runBlocking { repo.complaints() }.single()
            // Typed as ۱۰۰۱, the Persian digits for 1001, the complaint is stored with targetId
            // 101.
            assertEquals(listOf("auction", "101", "جعبه باز"), listOf(complaint.targetType, complaint.targetId, complaint.title))
            // Back on the list, the new complaint is there.
            rule.onNodeWithContentDescription("بازگشت").performClick()
            waitForText("شکایت جدید")
            // The empty-list text has to disappear, which shows the list reloaded after filing
            // instead of keeping its first result.
            waitForText("هنوز شکایتی ثبت نکرده‌اید.", present = false)
            waitForText("جعبه باز")
        }
    }

    /**
     * Uses only field 0, the name, and field 3, the budget; fields 1 and 2 stay empty.
     */
    @Test
    fun productRequestIsCreatedWithImageAndBudgetAndEditedWhilePending() {
        TestSession.signIn()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            account("پیشنهاد کالا برای مزایده")
            waitForText("هنوز درخواستی ثبت نکرده‌اید.")
            click("درخواست جدید")
            waitForText("نام کالا")
            field(0).performTextInput("دوچرخه کوهستان")
            field(3).performTextInput("12000000")
            click("انتخاب")
            scenario.pick(image)
            waitForText("تصویر پیوست شد")
            click("ثبت درخواست")
            waitForText("در حال بررسی")
            click("ویرایش درخواست")
            waitForText("ذخیره تغییرات")
            // The saved budget starts as its digits, grouped once by the money field.
            field(3).assert(SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString("۱۲٬۰۰۰٬۰۰۰")))
            field(0).performTextReplacement("دوچرخه برقی")
            // The remove label clears the attached image before saving, which the null imageUrl
            // below confirms.
            click("حذف")
            click("ذخیره تغییرات")
            waitForText("دوچرخه برقی")
            val request = runBlocking { repo.productRequests() }.single()
            // The budget typed as 12000000 comes back as 12_000_000.0, and the edit leaves the
            // request pending.
            assertEquals("pending" to 12_000_000.0, request.status to request.budget)
            assertNull(request.imageUrl)
        }
    }

    /**
     * Runs against the repository alone. One upload key is reused for both creating and replacing,
     * so the replaced image URL is expected to equal the first one.
     */
    @Test
    fun productRequestImageIsKeptRemovedOrReplacedAndTheReviewEndsEditing() = runBlocking {
        TestSession.signIn()
        // Only the upload's key is kept; the repository turns it into imageUrl on the request.
        val key = repo.uploadAttachment(image, "image/png", "attachment.png").key
        val first = repo.createProductRequest(ProductRequestBody("کنسول بازی", budget = 9_000_000.0, image = key))
        // What the sheet sends for an untouched image, a removed one and a new pick.
        val kept = repo.updateProductRequest(first.id, ProductRequestBody("کنسول بازی", budget = 9_000_000.0, image = productRequestImage(first, null, true)))
        assertEquals(first.imageUrl, kept.imageUrl)
        // With no new key and false as the third argument, the image is dropped.
        val removed = repo.updateProductRequest(first.id, ProductRequestBody("کنسول بازی", budget = 9_000_000.0, image = productRequestImage(kept, null, false)))
        assertNull(removed.imageUrl)
        // Passing the same key to a request with no image brings back first's URL.
        val replaced = repo.updateProductRequest(first.id, ProductRequestBody("کنسول بازی", budget = 9_000_000.0, image = productRequestImage(removed, key, false)))
        assertEquals(first.imageUrl, replaced.imageUrl)
        // Without a link or a budget the operator turns a request down; with one it is accepted.
        val bare = repo.createProductRequest(ProductRequestBody("ساعت"))
        // Waits until isRequestEditable is false for every request, meaning the review has decided
        // both, before comparing their statuses.
        val reviewed = eventually({ repo.productRequests() }) { list -> list.none(::isRequestEditable) }
        assertEquals(mapOf(first.id to "accepted", bare.id to "rejected"), reviewed.associate { it.id to it.status })
        // A rejected request can no longer be updated, and failure() returns the server's message
        // so it can be compared as text.
        assertEquals("فقط درخواستی که در حال بررسی است ویرایش می‌شود", failure { repo.updateProductRequest(bare.id, ProductRequestBody("ساعت مچی")) })
    }

    /**
     * Checks the order-ticket lookup and the picked-image size limit without the UI.
     */
    @Test
    fun orderTicketsAreFoundUntilClosedAndLargeImagesStayOnThePhone() = runBlocking {
        TestSession.signIn()
        val ticket = repo.createTicket(TicketBody("پیگیری «کفش»", "کفش هنوز نرسیده", "order", orderId = "o-5", auctionId = "101"))
        // Tracking opens the open ticket of an order, and a new one once it is closed.
        assertEquals(ticket.id, openOrderTicketId(repo.tickets(), "o-5"))
        repo.closeTicket(ticket.id)
        // The closed ticket is still in tickets(); only its status changed, so the lookup must
        // skip closed tickets.
        assertNull(openOrderTicketId(repo.tickets(), "o-5"))
        assertEquals("این تیکت بسته شده است؛ برای مشکل تازه تیکت جدید ثبت کنید", failure { repo.replyTicket(ticket.id, "هنوز نرسیده", null) })
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // 5 * 1024 * 1024 + 1 is 5,242,881 bytes, one byte over. The next call rewrites the same
        // file to exactly 5,242,880 bytes, which must upload, so the limit includes 5 MiB itself.
        val big = File.createTempFile("big", ".jpg").apply { writeBytes(ByteArray(5 * 1024 * 1024 + 1)); deleteOnExit() }
        assertEquals("حجم تصویر باید کمتر از ۵ مگابایت باشد", failure { repo.uploadPicked(context, Uri.fromFile(big)) })
        assertNull(failure { repo.uploadPicked(context, Uri.fromFile(big.apply { writeBytes(ByteArray(5 * 1024 * 1024)) })) })
    }
}
