// Notices: app.notify(user, {kind, title, body, auctionId?}) stores a notice for a user (any area
// calls it), GET notifications answers the user's NoticePage {items newest first, unread} and
// POST notifications/read marks them all read. Kinds the client routes: deposit, withdrawal, refund,
// campaign, ticket, complaint, productRequest, fulfillment, referral, subReferral, promo,
// coinConversion, coinTransfer, bankAccount; a notice with an auctionId opens that auction.
'use strict';

module.exports = (app) => {
  const notices = new Map(); // userId -> [notice], oldest first

  app.notify = (user, { kind = '', title = '', body = '', auctionId = null } = {}) => {
    const id = typeof user === 'string' ? user : user.id;
    if (!notices.has(id)) notices.set(id, []);
    const notice = {
      id: app.nextId(), kind, title, body, auctionId: auctionId ? String(auctionId) : null,
      createdAt: app.now(), read: false,
    };
    notices.get(id).push(notice);
    return notice;
  };

  app.noticesOf = (user) => (notices.get(user.id) || []).slice().reverse();

  app.api('GET', 'notifications', (req) => {
    const items = app.noticesOf(req.user);
    return { items, unread: items.filter((n) => !n.read).length };
  });

  app.api('POST', 'notifications/read', (req) => {
    for (const n of notices.get(req.user.id) || []) n.read = true;
    return { ok: true, unread: 0 };
  });
};
