// Auctions: the seeded auctions (seed.json "auctions", times relative to boot) and their per-caller
// views; GET auctions/open|mine|saved|delivery-windows|by-number/{n}|{id}|{id}/bids, favorites,
// attendance (entry fee, group ticket code, ticket purchase, promo), bids for every type
// (bidAuction, pack, dutch, autoReveal), hidden-bid edit and reveal, GET businesses/{id}; and the
// auction clock (every 500 ms): it notes starts, reveals autoReveal bids at the end of their stage,
// closes auctions on time with their winner, cancels those short of quorum and refunds entry fees,
// and turns an unpaid physical win into a deal listing when its purchase window ends. Room events on
// socket.io rooms named by auction id: attend, bid, auctionEnded.
// Deals (ids "d_...") live in the same map; 21-deals.js serves their endpoints.
// Rules of this stand-in's own where the client is silent: the top bidder cannot outbid themselves,
// and a Dutch auction is taken only once its quorum is met.
// Exported on app: auctions, findAuction, auctionView, pageOf, phaseOf, wonBy, purchaseOpen,
// checkoutPriceOf, markPaid, forfeit, makeDeal, reserveDeal, dealListed, emitRoom.
'use strict';

const MIN = 60000;
const TICK_MS = 500;
const DEAL_LIFE_MS = 7 * 24 * 3600 * 1000;
const CONFIG_DEFAULTS = {
  attendPrice: 0, bidPrice: 0, bidTime: 0, chargeBid: true, type: 'simple',
  attendCoin: 0, bidCoin: 0, checkoutCoin: 0, displayStep: 0,
};

module.exports = (app) => {
  const { fail } = app;
  const fa = (n) => app.faNumber(Math.round(n));
  const auctions = new Map(); // id -> auction or deal (isDeal, id "d_...")
  app.auctions = auctions;
  const at = (minutes) => app.boot + Math.round(Number(minutes || 0) * MIN);
  const ticketCodes = (app.seed.ticketCodes || []).map((t) => ({ ...t, users: new Set() }));

  // ------------------------------------------------------------------ loading

  function blank(fields) {
    return {
      detailLink: '', description: '', categories: [], tags: [], images: [], attributes: null,
      productKind: 'physical', purchaseWindowSeconds: 86400, stageCount: 0, marketPrice: 0, startPrice: 0,
      goodsPrice: 0, dealPrice: 0, attendees: new Map(), bids: [], favorites: new Set(),
      closed: false, cancelled: false, closedAt: null, winnerId: null, paid: false, paidAt: null,
      paidBy: null, orderId: null, forfeited: false, dealId: null, delivered: false,
      ...fields,
    };
  }

  function loadAuction(s) {
    const startTime = at(s.startIn);
    const a = blank({ ...s, id: String(s.id), isDeal: false, startTime });
    delete a.startIn; delete a.durationMin; delete a.bids;
    a.endTime = startTime + Math.round(Number(s.durationMin || 60) * MIN);
    a.bidConfig = { ...CONFIG_DEFAULTS, ...(s.bidConfig || {}) };
    if (a.type === 'autoReveal' && !(a.stageCount > 0)) a.stageCount = 1;
    if (s.venue) {
      a.venue = { ...s.venue };
      if (s.venue.viewingStartIn != null) a.venue.viewingStart = at(s.venue.viewingStartIn);
      if (s.venue.viewingEndIn != null) a.venue.viewingEnd = at(s.venue.viewingEndIn);
      delete a.venue.viewingStartIn; delete a.venue.viewingEndIn;
    }
    // Seeded bids belong to no user of this server; they only give a finished auction a history.
    a.bids = (s.bids || []).map((b) => ({
      id: app.nextId(), userId: null, mobile: b.mobile || null, price: b.price, time: at(b.at),
      bidPrice: a.bidConfig.bidPrice, revealed: true, revealingStage: null,
    }));
    const top = a.bids.reduce((m, b) => (m && m.price >= b.price ? m : b), null);
    a.finishPrice = s.finishPrice || (top ? top.price : a.startPrice);
    a.started = a.startTime <= app.now();
    if (a.endTime <= app.now()) { // ended before this server started: closed quietly, nobody to pay
      a.closed = true;
      a.closedAt = a.endTime;
      a.seedWinner = s.winner || null;
    }
    auctions.set(a.id, a);
  }

  function loadDeal(s) {
    const d = blank({ ...s, id: String(s.id), isDeal: true, sellerId: null, sourceId: null, buyerId: null });
    delete d.startIn; delete d.durationMin;
    d.startTime = at(s.startIn || 0);
    d.endTime = d.startTime + (s.durationMin ? Math.round(s.durationMin * MIN) : DEAL_LIFE_MS);
    d.bidConfig = { ...CONFIG_DEFAULTS, ...(s.bidConfig || {}), chargeBid: false };
    d.finishPrice = d.goodsPrice;
    d.purchaseWindowSeconds = s.purchaseWindowSeconds || 3600;
    d.closedAt = d.startTime;
    auctions.set(d.id, d);
  }

  (app.seed.auctions || []).forEach(loadAuction);
  (app.seed.deals || []).forEach(loadDeal);

  // ------------------------------------------------------------------ rules shared by views and actions

  const now = () => app.now();
  const ticketKind = (a) => (!a.isInPerson ? 'none' : a.ticketMode === 'group' ? 'code' : 'purchase');

  /** Entry price (client's attendPriceOf): free with a group code and for online autoReveal. */
  function entryPrice(a) {
    const kind = ticketKind(a);
    if (kind === 'code' || (kind === 'none' && a.type === 'autoReveal')) return { money: 0, coins: 0 };
    return { money: Number(a.bidConfig.attendPrice) || 0, coins: Number(a.bidConfig.attendCoin) || 0 };
  }

  /**
   * Per-bid charge, only for a non-dutch simple config with chargeBid. A bidAuction's bidPrice is
   * its increment step, so it is charged only bidCoin (the status sheet's cost row); autoReveal is
   * charged bidPrice money plus bidCoin coins.
   */
  function bidCharge(a) {
    const cfg = a.bidConfig;
    if (a.type === 'dutch' || cfg.type !== 'simple' || !cfg.chargeBid) return { money: 0, coins: 0 };
    const coins = Number(cfg.bidCoin) || 0;
    return a.type === 'bidAuction' ? { money: 0, coins } : { money: Number(cfg.bidPrice) || 0, coins };
  }

  /** The client's quorumTarget: attendeeNeeds, else minAttendees, when positive; none for autoReveal. */
  function quorumOf(a) {
    if (a.type === 'autoReveal') return null;
    const t = a.attendeeNeeds != null ? Math.trunc(a.attendeeNeeds) : a.minAttendees;
    return t > 0 ? t : null;
  }

  /** The dutch price offered at time t: linear from startPrice to 0, raised to the displayStep rung. */
  function dutchPrice(a, t) {
    const span = a.endTime - a.startTime;
    const start = a.startPrice;
    const live = span <= 0 ? start : start * (span - Math.min(Math.max(t - a.startTime, 0), span)) / span;
    const step = Number(a.bidConfig.displayStep) || 0;
    if (step <= 0 || start <= 0) return Math.round(live);
    if (live <= 0) return 0;
    return start - Math.floor((start - Math.min(Math.round(live), start)) / step) * step;
  }
  app.dutchPrice = dutchPrice;

  function stageOf(a, t) {
    if (a.type !== 'autoReveal' || a.isDeal) return 0;
    if (a.closed) return a.stageCount;
    if (t < a.startTime) return 0;
    const len = (a.endTime - a.startTime) / a.stageCount;
    return Math.min(a.stageCount, Math.floor((t - a.startTime) / len) + 1);
  }
  const stageEnd = (a, k) => a.startTime + Math.round(((a.endTime - a.startTime) * k) / a.stageCount);

  /** The public current price: dutch falls with time until taken; others keep finishPrice. */
  function priceOf(a, t = now()) {
    if (a.type === 'dutch' && !a.closed && !a.isDeal && t >= a.startTime) return dutchPrice(a, t);
    return a.finishPrice;
  }

  function phaseOf(a, t = now()) {
    if (a.isDeal) return dealListed(a, t) ? 'live' : 'finished';
    return a.closed ? 'finished' : a.startTime > t ? 'upcoming' : 'live';
  }
  app.phaseOf = phaseOf;

  const dealListed = (d, t = now()) => d.isDeal && !d.buyerId && !d.paid && t < d.endTime;
  app.dealListed = dealListed;

  function purchaseDeadline(a) {
    if (a.isDeal) return a.buyerId && !a.paid ? a.reservedUntil : null;
    if (!a.closed || !a.winnerId || a.paid || a.forfeited || a.dealId) return null;
    return a.closedAt + a.purchaseWindowSeconds * 1000;
  }

  /** True while `user` may still check `a` out: the unpaid winner in time, or the buyer of a reserved deal. */
  function purchaseOpen(a, user, t = now()) {
    if (!user || a.paid) return false;
    if (a.isDeal) return a.buyerId === user.id && t < a.reservedUntil;
    const deadline = purchaseDeadline(a);
    return a.winnerId === user.id && deadline != null && t < deadline;
  }
  app.purchaseOpen = purchaseOpen;

  /** isClosed: bidding over (auction) or no longer on sale (deal). */
  const closedOf = (a, t) => (a.isDeal ? !dealListed(a, t) : a.closed);
  /** isFinished: nothing more can happen (cancelled, no winner, paid, forfeited or listed as a deal). */
  function finishedOf(a, t) {
    if (a.isDeal) return a.paid || (!a.buyerId && t >= a.endTime);
    return a.closed && (a.cancelled || !a.winnerId || a.paid || a.forfeited || !!a.dealId
      || t >= a.closedAt + a.purchaseWindowSeconds * 1000);
  }

  // ------------------------------------------------------------------ views

  function maskedMobile(userId, fallback) {
    const u = userId ? app.userById(userId) : null;
    const m = (u && u.mobile) || fallback;
    return m ? app.mask(m) : null;
  }

  function summaryOf(userId) {
    const u = app.userById(userId);
    if (!u) return null;
    const m = u.mobile ? 'کاربر ' + u.mobile.slice(-4) : null;
    return { id: u.id, name: app.displayName(u) || m, firstName: u.firstName, lastName: u.lastName };
  }

  const bidVisible = (a, b, uid) => a.type !== 'autoReveal' || b.revealed || (uid && b.userId === uid);

  function publicBids(a, uid) {
    return a.bids.slice(-20).reverse().map((b) => ({
      price: bidVisible(a, b, uid) ? b.price : null, time: b.time, isMine: !!uid && b.userId === uid,
      mobile: maskedMobile(b.userId, b.mobile), revealingStage: a.type === 'autoReveal' ? b.revealingStage : null,
    }));
  }

  function businessRef(id) {
    const b = (app.seed.businesses || []).find((x) => x.id === id);
    return b ? { id: b.id, name: b.name, brandName: b.brandName || b.name, logo: app.url(b.logo) || null } : null;
  }

  function campaignRef(id) {
    const c = id && (app.seed.campaigns || []).find((x) => x.id === id);
    return c ? { id: c.id, title: c.title } : null;
  }

  /** The Auction model (data/Auction.kt) of `a` as `user` (null = anonymous) sees it. */
  function auctionView(a, user) {
    const uid = user ? user.id : null;
    const t = now();
    const mine = uid ? a.attendees.get(uid) : null;
    const winnerId = a.isDeal ? a.buyerId : a.winnerId;
    return {
      id: a.id, title: a.title, description: a.description || '', detailLink: a.detailLink || '',
      type: a.type || 'bidAuction', displayNumber: a.displayNumber || 0,
      startPrice: a.startPrice || 0, marketPrice: a.marketPrice || 0, finishPrice: priceOf(a, t),
      goodsPrice: a.goodsPrice || 0, dealPrice: a.dealPrice || 0,
      startTime: a.startTime, endTime: a.endTime, purchaseWindowSeconds: Math.round(a.purchaseWindowSeconds || 0),
      currentStage: stageOf(a, t), stageCount: a.stageCount || 0,
      isClosed: closedOf(a, t), isFinished: finishedOf(a, t), isDeal: !!a.isDeal, isDelivered: !!a.delivered,
      isAttended: !!mine, isInPerson: !!a.isInPerson, venue: a.venue || null, ticketMode: a.ticketMode || null,
      ticketCode: mine ? mine.ticketCode : null, isFavorite: !!uid && a.favorites.has(uid),
      isVerified: !!a.isVerified, isWinner: !!uid && winnerId === uid, isPaid: !!uid && a.paid && a.paidBy === uid,
      attendeesCount: a.attendees.size, bidsCount: a.bids.length,
      minAttendees: a.minAttendees != null ? a.minAttendees : null,
      attendeeNeeds: a.attendeeNeeds != null ? a.attendeeNeeds : null,
      campaign: campaignRef(a.campaignId), business: businessRef(a.businessId),
      fulfillDeadLine: uid && winnerId === uid ? purchaseDeadline(a) : null,
      images: (a.images || []).map((p, i) => ({ id: String(i + 1), url: app.url(p) })),
      categories: (a.categories || []).map((c) => ({ id: c })), tags: a.tags || [],
      bidConfig: a.bidConfig, bids: publicBids(a, uid),
      winner: a.isDeal ? null : (a.winnerId ? summaryOf(a.winnerId) : a.seedWinner || null),
      attributes: a.attributes || null, productKind: a.productKind || 'physical',
      digitalCategory: a.digitalCategory || null, deliveryMode: a.deliveryMode || null,
      disputeEnabled: !!a.disputeEnabled, disputeWindowHours: a.disputeWindowHours || 24,
      refundPolicy: a.refundPolicy || [],
      // Extra keys (ignored by the client): the phase and the cancellation flag.
      status: a.cancelled ? 'cancelled' : phaseOf(a, t), isCancelled: !!a.cancelled,
    };
  }
  app.auctionView = auctionView;

  /** AuctionPage of `items` as `user` sees them, paged by query page/limit (defaults 1/20). */
  function pageOf(items, query = {}, user = null) {
    const page = Math.max(1, parseInt(query.page, 10) || 1);
    const limit = Math.min(100, Math.max(1, parseInt(query.limit, 10) || 20));
    return {
      items: items.slice((page - 1) * limit, page * limit).map((a) => auctionView(a, user)),
      totalCount: items.length, page, limit,
    };
  }
  app.pageOf = pageOf;

  const normText = (s) => app.toLatin(s).replace(/ي/g, 'ی').replace(/ك/g, 'ک').toLowerCase().trim();

  /** Search on title, description and display number. */
  function matchesSearch(a, search) {
    const q = normText(search || '');
    return !q || normText(`${a.title} ${a.description || ''}`).includes(q) || String(a.displayNumber) === q;
  }
  app.matchesSearch = matchesSearch;

  function findAuction(id) {
    return auctions.get(String(id)) || fail(404, 'مزایده پیدا نشد');
  }
  app.findAuction = findAuction;

  const involved = (a, uid) => a.attendees.has(uid) || a.bids.some((b) => b.userId === uid)
    || a.winnerId === uid || (a.isDeal && (a.buyerId === uid || a.sellerId === uid));

  /** Auctions the user won (not cancelled) and deals the user reserved or bought, newest first. */
  app.wonBy = (user) => [...auctions.values()]
    .filter((a) => (a.isDeal ? a.buyerId === user.id : a.closed && !a.cancelled && a.winnerId === user.id))
    .sort((x, y) => (y.reservedAt || y.closedAt || 0) - (x.reservedAt || x.closedAt || 0));

  /** What checkout charges: a deal's goods price plus its premium; an auction's finish price plus checkoutCoin. */
  app.checkoutPriceOf = (a) => (a.isDeal
    ? { money: (a.goodsPrice || 0) + Math.max(a.dealPrice || 0, 0), coins: 0 }
    : { money: a.finishPrice, coins: Number(a.bidConfig.checkoutCoin) || 0 });

  // ------------------------------------------------------------------ socket rooms

  function emitRoom(a, event) {
    if (!app.io) return;
    app.io.to(a.id).emit(event, {
      auctionId: a.id, endTime: a.endTime, finishPrice: priceOf(a), attendeesCount: a.attendees.size,
      bidsCount: a.bids.length, currentStage: stageOf(a, now()), isClosed: event === 'auctionEnded',
    });
  }
  app.emitRoom = emitRoom;

  // ------------------------------------------------------------------ closing, winners, refunds, deals

  function close(a, t, winnerId) {
    a.closed = true;
    a.closedAt = Math.min(t, a.endTime);
    a.winnerId = winnerId || null;
    emitRoom(a, 'auctionEnded');
    if (!winnerId) return;
    const hours = Math.round(a.purchaseWindowSeconds / 3600);
    app.notify(winnerId, {
      kind: 'win', auctionId: a.id, title: 'برنده مزایده شدید',
      body: `«${a.title}» با قیمت ${fa(a.finishPrice)} تومان به نام شما ثبت شد. مهلت خرید ${fa(hours)} ساعت است.`,
    });
  }

  /** Quorum not reached: the auction is cancelled and every paid entry fee goes back to the wallet. */
  function cancel(a, t) {
    a.closed = true;
    a.cancelled = true;
    a.closedAt = Math.min(t, a.endTime);
    for (const [uid, entry] of a.attendees) {
      if (entry.paid.money > 0 || entry.paid.coins > 0) {
        app.credit(uid, {
          amount: entry.paid.money, coins: entry.paid.coins, kind: 'refund', itemType: 'auction', itemId: a.id,
          refundReason: 'لغو مزایده به دلیل نرسیدن به حد نصاب شرکت‌کننده', sourceId: entry.rows[0] ? entry.rows[0].id : null,
        });
        app.notify(uid, {
          kind: 'refund', title: 'بازگشت هزینه ورود',
          body: `مزایده «${a.title}» به حد نصاب نرسید و لغو شد؛ هزینه ورود به کیف پول شما بازگشت.`,
        });
      } else {
        app.notify(uid, { kind: 'auction', auctionId: a.id, title: 'مزایده لغو شد', body: `مزایده «${a.title}» به حد نصاب نرسید و لغو شد.` });
      }
    }
    emitRoom(a, 'auctionEnded');
  }

  function revealDue(a, t) {
    let changed = false;
    for (const b of a.bids) {
      if (!b.revealed && t >= stageEnd(a, b.revealingStage)) { b.revealed = true; b.revealedAt = t; changed = true; }
    }
    if (changed) { a.finishPrice = topRevealed(a); emitRoom(a, 'bid'); }
  }

  const topRevealed = (a) => a.bids.filter((b) => b.revealed).reduce((m, b) => Math.max(m, b.price), a.startPrice);

  /** Time is up: cancel short of quorum, else close with the winner of its type. */
  function finish(a, t) {
    const quorum = quorumOf(a);
    if (quorum && a.attendees.size < quorum) return cancel(a, t);
    let winner = null;
    if (a.type === 'autoReveal') {
      for (const b of a.bids) if (!b.revealed) { b.revealed = true; b.revealedAt = t; }
      // Highest price wins; on a tie the earlier bid.
      winner = a.bids.reduce((m, b) => (!m || b.price > m.price ? b : m), null);
    } else if (a.type === 'dutch') {
      a.finishPrice = 0; // nobody took it before the price ran out
    } else {
      winner = a.bids[a.bids.length - 1] || null;
    }
    if (winner) a.finishPrice = winner.price;
    return close(a, t, winner ? winner.userId : null);
  }

  let dealNumber = Math.max(2000, ...[...auctions.values()].filter((d) => d.isDeal).map((d) => d.displayNumber || 0));

  /** A deal listing made from auction `src`: sold by `sellerId` (null = the platform) at premium `dealPrice`. */
  function makeDeal(src, sellerId, dealPrice) {
    const t = now();
    const goods = src.goodsPrice > 0 ? src.goodsPrice : src.finishPrice;
    dealNumber += 1;
    const d = blank({
      id: 'd_' + app.nextId(), isDeal: true, sourceId: src.id, sellerId: sellerId || null, buyerId: null,
      displayNumber: dealNumber, title: `${src.title} (واگذاری)`, description: src.description,
      type: src.type, businessId: src.businessId, categories: src.categories, tags: src.tags, images: src.images,
      attributes: src.attributes, productKind: src.productKind || 'physical', marketPrice: src.marketPrice,
      goodsPrice: goods, dealPrice: dealPrice || 0, finishPrice: goods, startPrice: src.startPrice,
      startTime: t, endTime: t + DEAL_LIFE_MS, closedAt: t, purchaseWindowSeconds: src.purchaseWindowSeconds || 3600,
      bidConfig: { ...CONFIG_DEFAULTS, chargeBid: false }, isVerified: src.isVerified,
    });
    auctions.set(d.id, d);
    src.dealId = d.id;
    return d;
  }
  app.makeDeal = makeDeal;

  /**
   * The winner gives up the right to buy (purchase window over, or removed from the cart): a
   * physical item becomes a platform deal listing, a digital one simply leaves the cart. Returns
   * the new deal or null.
   */
  function forfeit(a, reason = 'lapsed') {
    if (a.isDeal || a.paid || a.forfeited || a.dealId) return null;
    a.forfeited = true;
    const physical = (a.productKind || 'physical') !== 'digital';
    const deal = physical ? makeDeal(a, null, 0) : null;
    if (a.winnerId) {
      app.notify(a.winnerId, {
        kind: 'auction', auctionId: a.id, title: reason === 'lapsed' ? 'مهلت خرید تمام شد' : 'کالا از سبد خارج شد',
        body: physical ? `حق خرید «${a.title}» به آگهی واگذاری تبدیل شد.` : `«${a.title}» از سبد خرید شما خارج شد.`,
      });
    }
    return deal;
  }
  app.forfeit = forfeit;

  /** Reserves deal `d` for `user` for its purchase window, so checkout can follow; tells the shop room. */
  function reserveDeal(d, user) {
    const t = now();
    d.buyerId = user.id;
    d.reservedAt = t;
    d.reservedUntil = t + d.purchaseWindowSeconds * 1000;
    if (app.io) app.io.to('shop').emit('dealSold', { auctionId: d.id });
  }
  app.reserveDeal = reserveDeal;

  /** Marks `a` (auction or deal) paid by `user` (commerce checkout calls this); a deal's premium goes to its seller. */
  app.markPaid = (a, user, orderId = null) => {
    a.paid = true;
    a.paidAt = now();
    a.paidBy = user.id;
    a.orderId = orderId;
    if (a.isDeal) {
      a.buyerId = user.id;
      if (a.sellerId && a.dealPrice > 0) {
        app.credit(a.sellerId, { amount: a.dealPrice, kind: 'dealSale', itemType: 'auction', itemId: a.id });
        app.notify(a.sellerId, {
          kind: 'auction', auctionId: a.id, title: 'آگهی واگذاری فروخته شد',
          body: `${fa(a.dealPrice)} تومان بابت «${a.title}» به کیف پول شما واریز شد.`,
        });
      }
    }
  };

  // ------------------------------------------------------------------ the clock

  function tick() {
    const t = now();
    for (const a of auctions.values()) {
      try {
        if (a.isDeal) {
          if (a.buyerId && !a.paid && t >= a.reservedUntil) { // reservation lapsed: back on sale
            app.notify(a.buyerId, { kind: 'auction', auctionId: a.id, title: 'مهلت خرید آگهی تمام شد', body: `رزرو «${a.title}» به پایان رسید.` });
            a.buyerId = null;
            a.reservedAt = null;
            a.reservedUntil = null;
          }
          continue;
        }
        if (!a.closed) {
          if (!a.started && t >= a.startTime) {
            a.started = true;
            for (const uid of a.favorites) {
              app.notify(uid, { kind: 'auction', auctionId: a.id, title: 'مزایده شروع شد', body: `مزایده «${a.title}» آغاز شد.` });
            }
          }
          if (a.type === 'autoReveal') revealDue(a, t);
          if (t >= a.endTime) finish(a, t);
        } else if (a.winnerId && !a.paid && !a.forfeited && !a.dealId
          && t >= a.closedAt + a.purchaseWindowSeconds * 1000) {
          forfeit(a, 'lapsed');
        }
      } catch (e) {
        console.error('auction clock', a.id, e);
      }
    }
  }
  app.onStart.push(() => { setInterval(tick, TICK_MS).unref(); });
  app.tickAuctions = tick;

  // ------------------------------------------------------------------ reads

  const STATUSES = ['live', 'upcoming', 'finished'];
  const rank = { live: 0, upcoming: 1, finished: 2 };

  function sortAuctions(list, t) {
    return list.sort((x, y) => {
      const px = phaseOf(x, t); const py = phaseOf(y, t);
      if (px !== py) return rank[px] - rank[py];
      if (px === 'live') return x.endTime - y.endTime;
      if (px === 'upcoming') return x.startTime - y.startTime;
      return (y.closedAt || y.endTime) - (x.closedAt || x.endTime);
    });
  }

  // Without status: the open ones (live and upcoming).
  app.api('GET', 'auctions/open', (req) => {
    const q = req.query;
    const t = now();
    if (q.status && !STATUSES.includes(q.status)) fail(400, 'وضعیت مزایده معتبر نیست');
    const list = [...auctions.values()].filter((a) => !a.isDeal
      && matchesSearch(a, q.search)
      && (!q.category || (a.categories || []).includes(q.category))
      && (!q.type || a.type === q.type)
      && (!q.businessId || a.businessId === q.businessId)
      && (q.status ? phaseOf(a, t) === q.status : phaseOf(a, t) !== 'finished'));
    return pageOf(sortAuctions(list, t), q, req.user);
  }, 'optional');

  // Auctions the user attended, bid on or won, and deals they reserved, bought or listed.
  app.api('GET', 'auctions/mine', (req) => {
    const list = [...auctions.values()].filter((a) => involved(a, req.user.id));
    return pageOf(sortAuctions(list, now()), { limit: 100, ...req.query }, req.user);
  });

  app.api('GET', 'auctions/saved', (req) => {
    const list = [...auctions.values()].filter((a) => a.favorites.has(req.user.id));
    return pageOf(sortAuctions(list, now()), { limit: 100, ...req.query }, req.user);
  });

  // The next seven days (Tehran calendar); Fridays are closed. Times from seed deliveryTimes.
  app.api('GET', 'auctions/delivery-windows', () => {
    const zone = { timeZone: 'Asia/Tehran' };
    const days = [];
    for (let i = 1; i <= 7; i += 1) {
      const d = new Date(now() + i * 86400000);
      const en = new Intl.DateTimeFormat('en-US', { ...zone, weekday: 'long' }).format(d);
      days.push({
        date: new Intl.DateTimeFormat('en-CA', zone).format(d),
        isValid: en !== 'Friday',
        dayName: new Intl.DateTimeFormat('fa-IR', { ...zone, weekday: 'long' }).format(d),
      });
    }
    return { days, times: app.seed.deliveryTimes || [] };
  });

  app.api('GET', 'auctions/by-number/{number}', (req) => {
    const n = parseInt(app.toLatin(req.params.number), 10);
    const a = [...auctions.values()].find((x) => x.displayNumber === n);
    if (!a) fail(404, 'مزایده‌ای با این شماره پیدا نشد');
    return auctionView(a, req.user);
  }, 'optional');

  app.api('GET', 'auctions/{id}', (req) => auctionView(findAuction(req.params.id), req.user), 'optional');

  // HistoryBid list, newest first. A hidden bid's price shows only to its owner until revealed;
  // bidPrice is the config's bidPrice when the bid was made (the step, or autoReveal's fee).
  app.api('GET', 'auctions/{id}/bids', (req) => {
    const a = findAuction(req.params.id);
    const uid = req.user.id;
    return a.bids.slice().reverse().map((b) => ({
      id: b.id, price: bidVisible(a, b, uid) ? b.price : null, bidPrice: b.bidPrice || 0,
      isRevealed: a.type !== 'autoReveal' || !!b.revealed, revealingStage: a.type === 'autoReveal' ? b.revealingStage : null,
      createdAt: b.time, isMine: b.userId === uid, mobile: maskedMobile(b.userId, b.mobile),
    }));
  });

  app.api('POST', 'auctions/{id}/favorite', (req) => {
    const a = findAuction(req.params.id);
    if (typeof req.body.favorite !== 'boolean') fail(400, 'مقدار نشان‌کردن معتبر نیست');
    if (req.body.favorite) a.favorites.add(req.user.id); else a.favorites.delete(req.user.id);
    return { ok: true, id: a.id, isFavorite: req.body.favorite };
  });

  app.api('GET', 'businesses/{id}', (req) => {
    const b = (app.seed.businesses || []).find((x) => x.id === req.params.id);
    if (!b) fail(404, 'برگزارکننده پیدا نشد');
    const counts = { live: 0, upcoming: 0, finished: 0 };
    const t = now();
    for (const a of auctions.values()) if (!a.isDeal && a.businessId === b.id) counts[phaseOf(a, t)] += 1;
    return {
      id: b.id, kind: b.kind || '', name: b.name, brandName: b.brandName || b.name, logo: app.url(b.logo) || null,
      description: b.description || null, categories: b.categories || [], website: b.website || null,
      province: b.province || null, city: b.city || null, auctions: counts,
    };
  }, 'optional');

  // ------------------------------------------------------------------ attendance

  const code = (v) => app.toLatin(v == null ? '' : v).trim().toUpperCase();

  /** Discount of an attend promo (seed promos of type attendPercent) on the money part of the entry. */
  function attendDiscount(raw, price) {
    const c = code(raw);
    if (!c || price.money <= 0) return 0;
    const promo = (app.seed.promos || []).find((p) => p.code.toUpperCase() === c);
    if (!promo || promo.type !== 'attendPercent') fail(400, 'کد تخفیف برای هزینه ورود معتبر نیست');
    const off = Math.round((price.money * (promo.percent || 0)) / 100);
    return Math.min(off, promo.maxDiscount || off, price.money);
  }

  // Entry rules (client's attendPriceOf / entryTicketKind): an in-person group auction needs a
  // ticket code (free, each code up to its capacity, once per user); another in-person auction
  // sells a personal ticket at the entry price; online autoReveal is free; others cost
  // attendPrice money + attendCoin coins. Attending again answers the auction unchanged.
  app.api('POST', 'auctions/{id}/attendance', (req) => {
    const a = findAuction(req.params.id);
    const u = req.user;
    const t = now();
    if (a.isDeal) fail(400, 'آگهی واگذاری ثبت‌نام ندارد؛ آن را خرید کنید');
    if (a.attendees.has(u.id)) return auctionView(a, u);
    if (a.closed || t >= a.endTime) fail(409, 'مهلت شرکت در این مزایده تمام شده است');
    const kind = ticketKind(a);
    const entry = { userId: u.id, at: t, ticketCode: null, paid: { money: 0, coins: 0 }, rows: [] };
    if (kind === 'code') {
      const given = code(req.body.ticketCode);
      if (!given) fail(400, 'برای این مزایده حضوری کد بلیت گروهی لازم است');
      const ticket = ticketCodes.find((x) => x.auctionId === a.id && x.code.toUpperCase() === given);
      if (!ticket) fail(400, 'کد بلیت معتبر نیست');
      if (ticket.users.has(u.id)) fail(409, 'شما قبلاً این کد بلیت را ثبت کرده‌اید');
      if (ticket.users.size >= ticket.capacity) fail(409, 'ظرفیت این کد بلیت تکمیل شده است');
      ticket.users.add(u.id);
      entry.ticketCode = ticket.code;
    } else {
      const price = entryPrice(a);
      const money = price.money - attendDiscount(req.body.promoCode, price);
      entry.rows = app.debit(u, {
        amount: money, coins: price.coins, kind: kind === 'purchase' ? 'ticket' : 'attend', itemType: 'auction', itemId: a.id,
      });
      entry.paid = { money, coins: price.coins };
      if (kind === 'purchase') entry.ticketCode = `T${a.displayNumber}-${app.random(3).toUpperCase()}`;
    }
    a.attendees.set(u.id, entry);
    emitRoom(a, 'attend');
    return auctionView(a, u);
  });

  // ------------------------------------------------------------------ bids

  const moneyOf = (charge) => ({ amount: charge.money, coins: charge.coins });

  function bidResult(a, bidId) {
    const t = now();
    return { id: bidId, endTime: a.endTime, serverTime: t, finishPrice: priceOf(a, t), isFinished: finishedOf(a, t), isClosed: a.closed };
  }

  function priceFrom(body) {
    if (body.price == null || body.price === '') return null;
    const p = Number(app.toLatin(body.price));
    if (!Number.isFinite(p) || p <= 0) fail(400, 'مبلغ پیشنهاد معتبر نیست');
    return p;
  }

  function openForBids(a, u, t) {
    if (a.isDeal) fail(400, 'برای آگهی واگذاری نمی‌توان پیشنهاد داد');
    if (!a.attendees.has(u.id)) fail(403, 'ابتدا در این مزایده شرکت کنید');
    if (a.closed || t >= a.endTime) fail(409, 'این مزایده به پایان رسیده است');
    if (t < a.startTime) fail(409, 'این مزایده هنوز شروع نشده است');
  }

  function hiddenPriceCheck(a, price) {
    if (price == null) fail(400, 'مبلغ پیشنهاد را وارد کنید');
    if (price < a.startPrice) fail(400, `پیشنهاد باید دست‌کم ${fa(a.startPrice)} تومان باشد`);
    const top = topRevealed(a);
    if (a.bids.some((b) => b.revealed) && price <= top) fail(400, `پیشنهاد باید بیشتر از ${fa(top)} تومان (بالاترین پیشنهاد آشکارشده) باشد`);
  }

  // bidAuction/pack: no price = current price + step (bidPrice); a given price must reach that;
  // the highest bidder cannot raise their own bid; a bid inside the last bidTime seconds pushes
  // endTime to now + bidTime. dutch: takes the offered price now and closes with this winner
  // (refused until the quorum is met). autoReveal: a hidden bid with a price, revealed at the end
  // of the stage it was placed in.
  app.api('POST', 'auctions/{id}/bids', (req) => {
    const a = findAuction(req.params.id);
    const u = req.user;
    const t = now();
    openForBids(a, u, t);
    const price = priceFrom(req.body);
    const bid = { id: app.nextId(), userId: u.id, time: t, bidPrice: a.bidConfig.bidPrice || 0, revealed: true, revealingStage: null };

    if (a.type === 'dutch') {
      const quorum = quorumOf(a);
      if (quorum && a.attendees.size < quorum) fail(409, 'حد نصاب شرکت‌کنندگان هنوز کامل نشده است');
      bid.price = dutchPrice(a, t);
      bid.bidPrice = 0;
      a.bids.push(bid);
      a.finishPrice = bid.price;
      a.endTime = t;
      close(a, t, u.id);
      return bidResult(a, bid.id);
    }

    if (a.type === 'autoReveal') {
      hiddenPriceCheck(a, price);
      app.debit(u, { ...moneyOf(bidCharge(a)), kind: 'bid', itemType: 'auction', itemId: a.id });
      Object.assign(bid, { price, revealed: false, revealingStage: stageOf(a, t) });
      a.bids.push(bid);
      emitRoom(a, 'bid');
      return bidResult(a, bid.id);
    }

    const top = a.bids[a.bids.length - 1];
    if (top && top.userId === u.id) fail(409, 'بالاترین پیشنهاد همین حالا از آن شماست');
    const next = a.finishPrice + (a.bidConfig.bidPrice > 0 ? a.bidConfig.bidPrice : 1);
    if (price != null && price < next) fail(400, `پیشنهاد باید دست‌کم ${fa(next)} تومان باشد`);
    app.debit(u, { ...moneyOf(bidCharge(a)), kind: 'bid', itemType: 'auction', itemId: a.id });
    bid.price = price != null ? price : next;
    a.bids.push(bid);
    a.finishPrice = bid.price;
    const windowMs = (Number(a.bidConfig.bidTime) || 0) * 1000;
    if (windowMs > 0 && a.endTime - t < windowMs) a.endTime = t + windowMs;
    emitRoom(a, 'bid');
    return bidResult(a, bid.id);
  });

  function ownHiddenBid(req) {
    const a = findAuction(req.params.id);
    const b = a.bids.find((x) => x.id === req.params.bidId);
    if (!b) fail(404, 'پیشنهاد پیدا نشد');
    if (b.userId !== req.user.id) fail(403, 'فقط پیشنهاد خودتان را می‌توانید تغییر دهید');
    if (a.type !== 'autoReveal') fail(400, 'فقط پیشنهاد مخفی قابل تغییر است');
    if (a.closed || now() >= a.endTime) fail(409, 'این مزایده به پایان رسیده است');
    return { a, b };
  }

  // Edit one's own hidden bid while it is still hidden and the auction open; no new charge.
  app.api('PATCH', 'auctions/{id}/bids/{bidId}', (req) => {
    const { a, b } = ownHiddenBid(req);
    if (b.revealed) fail(409, 'پیشنهاد آشکارشده قابل ویرایش نیست');
    const price = priceFrom(req.body);
    hiddenPriceCheck(a, price);
    b.price = price;
    b.editedAt = now();
    return bidResult(a, b.id);
  });

  // Reveal one's own hidden bid before its stage ends (free); the public price follows.
  app.api('POST', 'auctions/{id}/bids/{bidId}/reveal', (req) => {
    const { a, b } = ownHiddenBid(req);
    if (!b.revealed) {
      b.revealed = true;
      b.revealedAt = now();
      a.finishPrice = topRevealed(a);
      emitRoom(a, 'bid');
    }
    return { ok: true, id: b.id, price: b.price, isRevealed: true, finishPrice: a.finishPrice };
  });
};
