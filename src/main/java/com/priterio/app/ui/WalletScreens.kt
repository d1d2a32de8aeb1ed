package com.priterio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.priterio.app.data.BankAccount
import com.priterio.app.data.BankValidation
import com.priterio.app.data.CoinRecipient
import com.priterio.app.data.LedgerEntry
import com.priterio.app.data.PaymentStatusResult
import com.priterio.app.data.Withdrawal
import com.priterio.app.data.userMessage
import com.priterio.designsystem.LocalPriterioColors
import com.priterio.designsystem.component.MzTextField
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// The wallet's screens: the wallet, deposit (gateway, card to card, direct), withdraw, bank
// accounts, transactions and a receipt, and coins (convert money, send coins to a wallet address).

/** Ledger kinds as the user reads them; an unknown kind shows as it is. */
internal fun kindLabel(kind: String): String = when (kind) {
    "deposit" -> "شارژ کیف پول"
    "withdrawal" -> "برداشت به حساب بانکی"
    "refund" -> "بازگشت وجه"
    "attend" -> "هزینه ورود به مزایده"
    "ticket" -> "خرید بلیت"
    "bid" -> "هزینه پیشنهاد"
    "checkout" -> "پرداخت خرید"
    "dealSale" -> "فروش آگهی واگذاری"
    "campaign" -> "جایزه کمپین"
    "promo" -> "کد هدیه"
    "referral" -> "پاداش معرفی"
    "subReferral" -> "پاداش زیرمجموعه"
    "coinConversion" -> "تبدیل به سکه"
    "coinTransfer" -> "انتقال سکه"
    else -> kind
}

/** Review states of payments, bank accounts and withdrawals. */
private fun reviewLabel(status: String): String = when (status) {
    "pending" -> "در انتظار بررسی"
    "verified" -> "تأیید شده"
    "paid" -> "پرداخت شد"
    "rejected" -> "رد شد"
    "cancelled", "failed" -> "پرداخت انجام نشد"
    else -> status
}

@Composable
private fun WalletPage(title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxSize().background(Paper)) {
        WireTop(title, onBack)
        content()
    }
}

/** The scrolling body of a wallet page. */
@Composable
private fun WalletColumn(content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) { content() }
}

/** What an action left: its message in green, its error in red. */
@Composable
private fun Outcome(state: UiState<*>) {
    state.message?.takeIf { it.isNotBlank() }?.let { Text(it, color = SuccessInk, fontWeight = FontWeight.Bold) }
    if (state.value != null) state.error?.let { ErrorText(it) }
}

@Composable
private fun WalletLink(title: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White)
            .border(1.dp, cardLine, RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), fontWeight = FontWeight.Bold)
        ForwardIcon()
    }
}

@Composable
private fun LedgerRow(entry: LedgerEntry, onClick: () -> Unit) {
    val credit = entry.side == "credit"
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(kindLabel(entry.kind), fontWeight = FontWeight.Bold)
            Text(
                listOf(entry.destination, shortDate(entry.createdAt)).filter { it.isNotBlank() }.joinToString(" • "),
                color = LocalPriterioColors.current.muted, fontSize = 12.sp,
            )
        }
        Text(
            (if (credit) "+" else "−") + moneyNumber(entry.amount),
            color = if (credit) SuccessInk else MaterialTheme.colorScheme.error,
            fontWeight = FontWeight.ExtraBold,
        )
    }
}

@Composable
fun WalletScreen(
    onBack: () -> Unit,
    onTx: () -> Unit,
    onDeposit: () -> Unit,
    onWithdraw: () -> Unit,
    onBankAccounts: () -> Unit,
    onConvert: () -> Unit,
    onReceipt: (String) -> Unit,
) {
    val model = walletResource("wallet")
    val ledger = resource("wallet-ledger") { it.ledger() }
    val promo = rememberSaveable { mutableStateOf("") }
    // The latest rows follow the balance: a change anywhere in the app reloads them too, once per
    // revision, as walletResource does for the balance.
    val revision = WalletRevision.value
    LaunchedEffect(ledger, revision) {
        if (ledger.seenWalletRevision != revision) {
            ledger.seenWalletRevision = revision
            ledger.refresh()
        }
    }
    WalletPage("کیف پول", onBack) {
        ResourceBody(model.state, "", { false }) { wallet ->
            WalletColumn {
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Ink).padding(20.dp)) {
                    Text("موجودی قابل استفاده", color = Color.White.copy(alpha = .7f))
                    Text(formatToman(wallet.availableBalance), color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
                    Text("کل موجودی: ${formatToman(wallet.balance)}", color = Color.White.copy(alpha = .7f), fontSize = 13.sp)
                    Text("مسدود شده: ${formatToman(wallet.lockedBalance)}", color = Color.White.copy(alpha = .7f), fontSize = 13.sp)
                    Text("سکه: ${moneyNumber(wallet.coinBalance)}", color = Color.White, fontWeight = FontWeight.Bold)
                    Text("آدرس کیف پول: ${ltrIsolate(wallet.walletAddress)}", color = Color.White.copy(alpha = .7f), fontSize = 13.sp)
                }
                Primary("افزایش موجودی", onClick = onDeposit)
                Ghost("برداشت", onWithdraw)
                WalletLink("سکه: تبدیل و انتقال", onConvert)
                WalletLink("حساب‌های بانکی", onBankAccounts)
                WalletLink("همه تراکنش‌ها", onTx)
                ledger.state.value?.take(3)?.forEach { LedgerRow(it) { onReceipt(it.id) } }
                SoftCard {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        MzTextField(promo.value, { promo.value = it }, "کد هدیه", placeholder = "کد هدیه را وارد کنید")
                        Primary("ثبت کد", promo.value.isNotBlank() && !model.state.loading) { model.act(false) { applyPromoCode(it, promo) } }
                    }
                }
                Outcome(model.state)
            }
        }
    }
}

@Composable
fun DepositScreen(onBack: () -> Unit, onTx: () -> Unit) {
    val model = walletResource("deposit")
    val options = resource("payment-options") { it.paymentOptions() }
    val repo = LocalRepository.current
    val context = LocalContext.current
    var amount by rememberSaveable(stateSaver = TextFieldValue.Saver) { mutableStateOf(TextFieldValue()) }
    val gateway = rememberSaveable { mutableStateOf("") }
    val pendingId = rememberSaveable { mutableStateOf("") }
    val note = rememberSaveable { mutableStateOf("") }
    var payment by remember { mutableStateOf<PaymentStatusResult?>(null) }
    val value = moneyFromInput(amount.text)
    // The gateway answers in the browser, so its result comes back only through payments/{id}:
    // asked every two seconds until it is no longer pending.
    LaunchedEffect(pendingId.value) {
        val id = pendingId.value.ifBlank { return@LaunchedEffect }
        while (true) {
            val status = runCatching { repo.payment(id) }.getOrNull()
            payment = status ?: payment
            if (status != null && status.status != "pending") break
            delay(2000)
        }
        if (payment?.status == "paid") WalletRevision.changed()
    }
    WalletPage("افزایش موجودی", onBack) {
        WalletColumn {
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Ink).padding(20.dp)) { DepositBalance(model)() }
            MzMoneyField(amount, { amount = it }, "مبلغ (تومان)")
            options.state.error?.let { ErrorText(it) }
            val o = options.state.value
            if (o != null && o.hasOnlinePayment) {
                Text("پرداخت آنلاین", fontWeight = FontWeight.ExtraBold)
                FilterPills(o.gateways.map { it.id to it.label }, gateway.value.ifBlank { o.defaultGateway.orEmpty() }) { gateway.value = it }
                Primary("پرداخت", value != null && !model.state.loading) {
                    value?.let { v -> model.act(false) { startDepositCheckout(it, v, context, gateway, pendingId) } }
                }
            }
            payment?.let { Kv("وضعیت پرداخت", reviewLabel(it.status)) }
            if (o != null && o.hasCardTransfer) {
                Text("کارت به کارت", fontWeight = FontWeight.ExtraBold)
                SoftCard {
                    Column {
                        o.cardTransfer.bankName?.let { Kv("بانک", it) }
                        o.cardTransfer.cardNumber?.let { Kv("شماره کارت", ltrIsolate(faDigits(BankValidation.groupCard(it)))) }
                        o.cardTransfer.accountHolder?.let { Kv("به نام", it) }
                        o.cardTransfer.shaba?.let { Kv("شبا", ltrIsolate(it)) }
                        o.cardTransfer.instructions?.let { Text(it, color = softInk, fontSize = 13.sp) }
                    }
                }
                MzTextField(note.value, { note.value = it }, "توضیحات واریز")
                Primary("ثبت واریز کارت به کارت", value != null && !model.state.loading) {
                    value?.let { v -> model.act(false, CardTransferRequest(v, note)) }
                }
            }
            Ghost("واریز مستقیم") { value?.let { v -> model.act(false) { DepositRequest(v)(it).also { WalletRevision.changed() } } } }
            Outcome(model.state)
            Ghost("تراکنش‌ها", onTx)
        }
    }
}

@Composable
fun WithdrawScreen(onBack: () -> Unit, onTx: () -> Unit) {
    val model = walletResource("withdraw")
    val accounts = resource("withdraw-accounts") { it.bankAccounts() }
    val history = resource("withdrawals") { it.withdrawals() }
    val amount = rememberSaveable(stateSaver = TextFieldValue.Saver) { mutableStateOf(TextFieldValue()) }
    val target = rememberSaveable { mutableStateOf("") }
    val success = remember { mutableStateOf<Withdrawal?>(null) }
    val value = moneyFromInput(amount.value.text)
    val list = accounts.state.value.orEmpty()
    // Until one is picked, the default account is the target.
    val chosen = target.value.ifBlank { list.firstOrNull { it.isDefault }?.id.orEmpty() }
    WalletPage("برداشت از کیف پول", onBack) {
        WalletColumn {
            Kv("قابل برداشت", formatToman(model.state.value?.availableBalance ?: 0.0))
            MzMoneyField(amount.value, { amount.value = it }, "مبلغ برداشت (تومان)")
            Text("حساب مقصد", fontWeight = FontWeight.ExtraBold)
            if (accounts.state.value?.isEmpty() == true) Text("هنوز حساب بانکی ثبت نکرده‌اید.", color = softInk)
            FilterPills(list.map { it.id to "${it.bankName} ${faDigits(it.cardNumber.takeLast(4))}" }, chosen) { target.value = it }
            Primary("ثبت درخواست برداشت", value != null && chosen.isNotBlank() && !model.state.loading) {
                value?.let { v -> model.act(false) { submitWithdrawal(it, v, chosen, history, success, amount) } }
            }
            success.value?.let { Text("درخواست برداشت ${formatToman(it.amount)} ثبت شد و پس از بررسی واریز می‌شود.", color = SuccessInk, fontWeight = FontWeight.Bold) }
            Outcome(model.state)
            Text("سابقه برداشت", fontWeight = FontWeight.ExtraBold)
            ResourceBody(history.state, "هنوز برداشتی ثبت نشده است.", { it.isEmpty() }) { rows ->
                Column { rows.forEach { WithdrawalRow(it) } }
            }
            Ghost("تراکنش‌ها", onTx)
        }
    }
}

@Composable
private fun WithdrawalRow(w: Withdrawal) {
    SoftCard {
        Column {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(formatToman(w.amount), fontWeight = FontWeight.ExtraBold)
                Pill(reviewLabel(w.status), if (w.status == "paid") SuccessBg else WarnBg, if (w.status == "paid") SuccessInk else WarnInk)
            }
            w.bankAccount?.let { Text("${it.bankName} ${faDigits(it.cardNumber.takeLast(4))}", color = softInk, fontSize = 13.sp) }
            Text(shortDate(w.createdAt), color = softInk, fontSize = 12.sp)
            if (w.trackingCode.isNotBlank()) Kv("کد پیگیری", faDigits(w.trackingCode))
            if (w.note.isNotBlank()) Text(w.note, color = softInk, fontSize = 13.sp)
        }
    }
}

@Composable
fun BankAccountsScreen(onBack: () -> Unit) {
    val model = resource("bank-accounts") { it.bankAccounts() }
    val repo = LocalRepository.current
    val scope = rememberCoroutineScope()
    val card = rememberSaveable { mutableStateOf("") }
    val iban = rememberSaveable { mutableStateOf("") }
    val holder = rememberSaveable { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // The IBAN field holds the 24 digits after "IR", which the transformation shows in front.
    val cardOk = BankValidation.isValidCard(card.value)
    val ibanOk = BankValidation.isValidIban("IR" + iban.value)
    WalletPage("حساب‌های بانکی", onBack) {
        WalletColumn {
            ResourceBody(model.state, "هنوز حساب بانکی ثبت نکرده‌اید.", { it.isEmpty() }) { list ->
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    list.forEach { account ->
                        BankAccountCard(
                            account,
                            onDefault = { model.act { setDefaultBankAccountAction(it, account) } },
                            onDelete = { model.act { deleteBankAccountAction(it, account) } },
                        )
                    }
                }
            }
            Outcome(model.state)
            Text("افزودن حساب", fontWeight = FontWeight.ExtraBold)
            MzTextField(card.value, { card.value = BankValidation.digits(it).take(16) }, "شماره کارت", keyboardType = KeyboardType.Number, visualTransformation = CardTransformation)
            if (card.value.length == 16 && !cardOk) ErrorText("شماره کارت معتبر نیست")
            MzTextField(iban.value, { iban.value = BankValidation.digits(it).take(24) }, "شماره شبا", keyboardType = KeyboardType.Number, visualTransformation = IbanTransformation)
            if (iban.value.length == 24 && !ibanOk) ErrorText("شماره شبا معتبر نیست")
            MzTextField(holder.value, { holder.value = it }, "نام صاحب حساب (اختیاری)")
            error.value?.let { ErrorText(it) }
            Primary("ثبت حساب", cardOk && ibanOk && !busy.value) {
                busy.value = true
                error.value = null
                scope.launch {
                    saveBankAccount(repo, { card.value = ""; iban.value = ""; holder.value = ""; model.reload() }, card, iban, holder, error, busy)
                }
            }
        }
    }
}

@Composable
private fun BankAccountCard(account: BankAccount, onDefault: () -> Unit, onDelete: () -> Unit) {
    SoftCard {
        Column {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(account.bankName, Modifier.weight(1f), fontWeight = FontWeight.ExtraBold)
                if (account.isDefault) Pill("پیش‌فرض", SuccessBg, SuccessInk)
                Pill(reviewLabel(account.status))
            }
            Text(ltrIsolate(faDigits(BankValidation.groupCard(account.cardNumber))), fontWeight = FontWeight.Bold)
            Text(ltrIsolate(account.iban), color = softInk, fontSize = 13.sp)
            if (account.holderName.isNotBlank()) Text(account.holderName, color = softInk, fontSize = 13.sp)
            if (account.note.isNotBlank()) Text(account.note, color = softInk, fontSize = 13.sp)
            Row {
                if (!account.isDefault) TextButton(onClick = onDefault) { Text("پیش‌فرض شود") }
                TextButton(onClick = onDelete) { Text("حذف", color = MaterialTheme.colorScheme.error) }
            }
        }
    }
}

@Composable
fun TransactionsScreen(onBack: () -> Unit, onReceipt: (String) -> Unit) {
    val model = resource("ledger") { it.ledger() }
    WalletPage("تراکنش‌ها", onBack) {
        ResourceBody(model.state, "هنوز تراکنشی ثبت نشده است.", { it.isEmpty() }) { rows ->
            LazyColumn(contentPadding = PaddingValues(horizontal = 20.dp)) {
                items(rows, key = { it.id }) { entry -> LedgerRow(entry) { onReceipt(entry.id) } }
            }
        }
    }
}

@Composable
fun ReceiptScreen(id: String, onBack: () -> Unit, onAuctionClick: (String) -> Unit) {
    val model = resource("receipt-$id") { it.receipt(id) }
    WalletPage("رسید تراکنش", onBack) {
        ResourceBody(model.state, "", { false }) { receipt ->
            WalletColumn {
                Column { ReceiptDetailsContent(receipt, receipt.side == "credit") }
                receipt.auction?.let { a -> Ghost("مشاهده مزایده") { onAuctionClick(a.id) } }
            }
        }
    }
}

@Composable
fun WalletConvertScreen(onBack: () -> Unit) {
    val wallet = walletResource("coins")
    val config = resource("coin-config") { it.coinConfig() to it.coinTransferConfig() }
    val repo = LocalRepository.current
    val scope = rememberCoroutineScope()
    val tab = rememberSaveable { mutableStateOf("convert") }
    var amount by rememberSaveable(stateSaver = TextFieldValue.Saver) { mutableStateOf(TextFieldValue()) }
    val address = rememberSaveable { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    var done by remember { mutableStateOf<String?>(null) }
    var recipient by remember { mutableStateOf<CoinRecipient?>(null) }
    val value = moneyFromInput(amount.text)
    val normalized = normalizeWalletAddress(address.value)
    // The recipient is looked up once the address has its full form.
    LaunchedEffect(normalized) {
        recipient = null
        if (isWalletAddress(normalized)) {
            error.value = null
            try { recipient = repo.coinRecipient(normalized) } catch (e: Exception) { error.value = e.userMessage("گیرنده پیدا نشد") }
        }
    }
    val finished: (String) -> Unit = { done = it; amount = TextFieldValue(); WalletRevision.changed() }
    WalletPage("سکه", onBack) {
        ResourceBody(config.state, "", { false }) { (convert, transfer) ->
            WalletColumn {
                wallet.state.value?.let {
                    Kv("موجودی قابل استفاده", formatToman(it.availableBalance))
                    Kv("سکه", moneyNumber(it.coinBalance))
                }
                FilterPills(listOf("convert" to "تبدیل به سکه", "transfer" to "انتقال سکه"), tab.value) {
                    // Each tab reads the amount in its own unit (toman, coins), so it starts empty.
                    tab.value = it; error.value = null; done = null; amount = TextFieldValue()
                }
                if (tab.value == "convert") {
                    Text("هر سکه ${formatToman(convert.rate)}؛ حداقل مبلغ ${formatToman(convert.minAmount)}", color = softInk)
                    MzMoneyField(amount, { amount = it }, "مبلغ (تومان)")
                    value?.let { Kv("سکه دریافتی", moneyNumber(it / convert.rate)) }
                    Primary("تبدیل", convert.enabled && value != null && value >= convert.minAmount && !busy.value) {
                        busy.value = true; error.value = null; done = null
                        scope.launch(block = CoinConvertJob(repo, value ?: 0.0, { finished("تبدیل به سکه انجام شد.") }, error, busy))
                    }
                } else {
                    MzTextField(address.value, { address.value = it }, "آدرس کیف پول گیرنده", placeholder = "MZ…", textDirection = TextDirection.Ltr)
                    recipient?.let { Text(if (it.self) "این آدرس کیف پول خودتان است." else "گیرنده: ${it.name}", color = if (it.self) WarnInk else SuccessInk, fontWeight = FontWeight.Bold) }
                    MzMoneyField(amount, { amount = it }, "تعداد سکه")
                    value?.let {
                        val fee = transferFee(it, transfer.feePercent)
                        Kv("کارمزد", "${moneyNumber(fee)} سکه")
                        Kv("کسر از کیف پول", "${moneyNumber(it + fee)} سکه")
                    }
                    val to = recipient
                    Primary("انتقال", transfer.enabled && to != null && !to.self && value != null && value >= transfer.minAmount && !busy.value) {
                        busy.value = true; error.value = null; done = null
                        scope.launch(block = CoinTransferJob(repo, normalized, value ?: 0.0, { finished(it); address.value = "" }, error, busy))
                    }
                }
                done?.let { Text(it, color = SuccessInk, fontWeight = FontWeight.Bold) }
                error.value?.let { ErrorText(it) }
            }
        }
    }
}
