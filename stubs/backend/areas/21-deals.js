// Deals (آگهی واگذاری): the right to buy a won physical item, listed for resale in the auction shape
// (isDeal, ids "d_..."). POST auctions/{id}/deals lists a won item (rules of ui/Digital.kt:
// physical only (160257), unpaid, one listing, closed price + premium <= market price);
// GET deals lists what is on sale; POST auctions/{id}/purchases reserves a deal for the buyer for its
// purchase window so that checkout (POST auctions/{id}/checkout, commerce area) can follow, and
// emits dealSold {auctionId} to room "shop" at that moment, when the deal leaves the shop list.
// A reservation that lapses unpaid puts the deal back on sale (20-auctions.js clock).
'use strict';

module.exports = (app) => {
  const { fail } = app;
  const fa = (n) => app.faNumber(Math.round(n));

  app.api('POST', 'auctions/{id}/deals', (req) => {
    const a = app.findAuction(req.params.id);
    const u = req.user;
    if (a.isDeal) fail(400, 'این مورد خودش آگهی واگذاری است');
    if ((a.productKind || 'physical') === 'digital') fail(400, 'مزایده غیرفیزیکی قابل واگذاری نیست', 160257);
    if (!a.closed || a.cancelled || a.winnerId !== u.id) fail(403, 'فقط برنده مزایده می‌تواند حق خرید را واگذار کند');
    if (a.paid) fail(409, 'این کالا پرداخت شده و قابل واگذاری نیست');
    if (a.dealId) fail(409, 'حق خرید این کالا قبلاً برای واگذاری ثبت شده است');
    if (!app.purchaseOpen(a, u)) fail(409, 'مهلت خرید این مزایده تمام شده است');
    const raw = req.body.price;
    const price = raw == null || raw === '' ? 0 : Number(app.toLatin(raw));
    if (!Number.isFinite(price) || price < 0) fail(400, 'قیمت آگهی معتبر نیست');
    const closed = a.goodsPrice > 0 ? a.goodsPrice : a.finishPrice;
    const market = a.marketPrice || 0;
    if (closed > market) fail(400, 'قیمت بسته شده از قیمت بازار بیشتر است و نمی‌توانید آگهی ثبت کنید.');
    if (closed + price > market) fail(400, `بیشترین قیمت آگهی ${fa(market - closed)} تومان است تا قیمت محصول از بازار بالاتر نرود.`);
    const deal = app.makeDeal(a, u.id, price);
    return app.auctionView(deal, u);
  });

  // Deals on sale (not reserved, not paid, listing not expired), newest first.
  app.api('GET', 'deals', (req) => {
    const list = [...app.auctions.values()]
      .filter((d) => app.dealListed(d) && app.matchesSearch(d, req.query.search))
      .sort((x, y) => y.startTime - x.startTime || (y.displayNumber || 0) - (x.displayNumber || 0));
    return app.pageOf(list, req.query, req.user);
  }, 'optional');

  app.api('POST', 'auctions/{id}/purchases', (req) => {
    const d = app.findAuction(req.params.id);
    const u = req.user;
    if (!d.isDeal) fail(400, 'فقط آگهی واگذاری خریدنی است؛ برای مزایده پیشنهاد ثبت کنید');
    if (d.sellerId === u.id) fail(400, 'نمی‌توانید آگهی خودتان را بخرید');
    if (d.paid) fail(409, 'این آگهی فروخته شده است');
    if (d.buyerId && d.buyerId !== u.id) fail(409, 'این آگهی در انتظار پرداخت خریدار دیگری است');
    if (!d.buyerId) {
      if (!app.dealListed(d)) fail(409, 'مهلت این آگهی تمام شده است');
      app.reserveDeal(d, u);
    }
    const price = app.checkoutPriceOf(d);
    return { ok: true, auctionId: d.id, reservedUntil: d.reservedUntil, price: price.money };
  });
};
