package com.priterio.app.data

import kotlinx.serialization.json.JsonElement

/**
 * Every request is wrapped in call, so all methods share one path for handling the response.
 */
class PriterioRepository(private val api: PriterioApi) {
    suspend fun deposit(amount: Double): Wallet = call { api.deposit(AmountBody(amount)) }
    suspend fun paymentOptions(): PaymentOptions = call { api.paymentOptions() }
    suspend fun checkoutDeposit(amount: Double, gateway: String): DepositCheckoutResult =
        call { api.checkoutDeposit(DepositCheckoutBody(amount, gateway)) }
    suspend fun cardTransfer(amount: Double, note: String): DepositCheckoutResult =
        call { api.cardTransfer(CardTransferBody(amount, note)) }
    suspend fun payment(id: String): PaymentStatusResult = call { api.payment(id) }
    suspend fun receipt(id: String): LedgerReceipt = call { api.receipt(id) }

    suspend fun bankAccounts(): List<BankAccount> = call { api.bankAccounts() }
    /**
     * The card number is reduced to digits and the IBAN normalized before sending; a holder name
     * that is blank after trimming is sent as null.
     */
    suspend fun addBankAccount(cardNumber: String, iban: String, holderName: String): BankAccount =
        call {
            api.addBankAccount(
                BankAccountBody(
                    cardNumber = BankValidation.digits(cardNumber),
                    iban = BankValidation.normalizeIban(iban),
                    holderName = holderName.trim().ifBlank { null }
                )
            )
        }
    suspend fun defaultBankAccount(id: String): List<BankAccount> =
        call { api.defaultBankAccount(id) }
    suspend fun deleteBankAccount(id: String): JsonElement =
        call { api.deleteBankAccount(id) }

    suspend fun withdrawals(): List<Withdrawal> = call { api.withdrawals() }
    /**
     * A null bankAccountId goes into the body unchanged.
     */
    suspend fun withdraw(amount: Double, bankAccountId: String?): Withdrawal =
        call { api.withdraw(WithdrawBody(amount, bankAccountId)) }

}
