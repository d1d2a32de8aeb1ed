// Support: uploads, tickets, complaints and product requests.
// Uploads: POST uploads/attachments takes one multipart part "file" (at most 5 MiB), keeps it in
// memory in app.files and answers {key, url} (05-files.js serves it at /files/{key}). The app sends the key back as a
// ticket message's attachmentUrl or a product request's image (a /files/ URL is taken too; only the
// uploader's own files); answers carry absolute /files/ URLs.
// Tickets: GET/POST support/tickets, GET support/tickets/{id}, POST .../messages and .../close.
// Socket.io namespace /tickets: handshake auth {token} (an access token), `watch` "mine" or a
// ticket id (own tickets only); `ticket` {id, status} is emitted on every change.
// The operator's side moves by plain rules of this stand-in:
// - a ticket whose last message is the user's is answered ANSWER_MS later (status answered);
// - a complaint is taken up (in_progress) STEP_MS after it is filed and decided STEP_MS after that:
//   rejected when it is about an auction the user took no part in, resolved otherwise;
// - a pending product request is reviewed REVIEW_MS after its last change: accepted when it has a
//   link or a budget, rejected otherwise.
// Each operator step leaves a notice (kinds ticket, complaint, productRequest). Orders belong to
// another area: a complaint about an order is checked through app.findOrder(id, user) when an area
// provides it.
'use strict';

const MAX_UPLOAD = 5 * 1024 * 1024;
const ANSWER_MS = 3000;
const STEP_MS = 3000;
const REVIEW_MS = 45000;
const CATEGORIES = ['general', 'payment', 'auction', 'order', 'account'];

module.exports = (app) => {
  const { fail } = app;
  const fa = (n) => app.faNumber(n);
  const later = (ms, fn) => setTimeout(fn, ms).unref();

  /** A trimmed text field between min and max characters, with the messages the form would show. */
  function text(value, min, max, label) {
    const s = String(value == null ? '' : value).trim();
    if (s.length < min) fail(400, min > 1 ? `${label} باید دست‌کم ${fa(min)} نویسه باشد` : `${label} را وارد کنید`);
    if (s.length > max) fail(400, `${label} حداکثر ${fa(max)} نویسه است`);
    return s;
  }

  // ------------------------------------------------------------------ uploads

  const files = app.files; // key -> { userId, type, data }, served by 05-files.js

  /** The parts of a multipart/form-data body: [{name, filename, type, data}]. */
  function multipart(req) {
    const m = /boundary=(?:"([^"]+)"|([^;]+))/i.exec(req.headers['content-type'] || '');
    if (!m) fail(400, 'فایلی فرستاده نشد');
    const delimiter = Buffer.from('--' + (m[1] || m[2]).trim());
    const raw = req.raw;
    const parts = [];
    let start = raw.indexOf(delimiter);
    while (start >= 0) {
      const from = start + delimiter.length;
      if (raw.slice(from, from + 2).toString() === '--') break;
      const next = raw.indexOf(delimiter, from);
      if (next < 0) break;
      const part = raw.slice(from + 2, next - 2); // after CRLF, before CRLF
      const split = part.indexOf('\r\n\r\n');
      const head = part.slice(0, split).toString('utf8');
      const name = /name="([^"]*)"/i.exec(head);
      const filename = /filename="([^"]*)"/i.exec(head);
      const type = /content-type:\s*([^\r\n]+)/i.exec(head);
      parts.push({
        name: name && name[1], filename: filename ? filename[1] : null,
        type: type ? type[1].trim() : 'application/octet-stream', data: part.slice(split + 4),
      });
      start = next;
    }
    return parts;
  }

  app.api('POST', 'uploads/attachments', (req) => {
    const file = multipart(req).find((p) => p.name === 'file');
    if (!file || !file.data.length) fail(400, 'فایلی فرستاده نشد');
    if (file.data.length > MAX_UPLOAD) fail(413, 'حجم فایل باید کمتر از ۵ مگابایت باشد');
    const ext = (/\.(\w+)$/.exec(file.filename || '') || [])[1] || file.type.split('/')[1] || 'bin';
    const key = `att_${app.random(8)}.${ext.toLowerCase()}`;
    files.set(key, { userId: req.user.id, type: file.type, data: file.data });
    return { key, url: fileUrl(key) };
  });

  const fileUrl = (key) => (key ? app.url('/files/' + key) : null);

  /** The key of an attachment the user sent (a key or a /files/ URL); null for none. */
  function attachmentOf(value, user) {
    if (value == null || String(value).trim() === '') return null;
    const key = String(value).trim().split('/files/').pop();
    const file = files.get(key);
    if (!file || file.userId !== user.id) fail(400, 'پیوست پیدا نشد؛ دوباره بارگذاری کنید');
    return key;
  }

  // ------------------------------------------------------------------ tickets

  const tickets = new Map(); // id -> ticket (with userId, timer)
  const room = app.io.of('/tickets');

  room.use((socket, next) => {
    const user = app.userOfToken(socket.handshake.auth && socket.handshake.auth.token);
    if (!user) return next(new Error('unauthorized'));
    socket.data.user = user;
    return next();
  });
  room.on('connection', (socket) => {
    socket.on('watch', (target) => {
      const user = socket.data.user;
      if (target === 'mine') socket.join('mine:' + user.id);
      const t = tickets.get(String(target));
      if (t && t.userId === user.id) socket.join('ticket:' + t.id);
    });
  });

  const ticketView = (t) => ({
    id: t.id, subject: t.subject, category: t.category, status: t.status, orderId: t.orderId,
    auctionId: t.auctionId, createdAt: t.createdAt, lastMessageAt: t.lastMessageAt,
    messages: t.messages.map((m) => ({
      id: m.id, body: m.body, fromAdmin: m.fromAdmin, attachmentUrl: fileUrl(m.attachment), createdAt: m.createdAt,
    })),
  });

  function changed(t) {
    room.to('mine:' + t.userId).to('ticket:' + t.id).emit('ticket', { id: t.id, status: t.status });
  }

  function addMessage(t, body, fromAdmin, attachment = null) {
    const m = { id: app.nextId('m'), body, fromAdmin, attachment, createdAt: app.now() };
    t.messages.push(m);
    t.lastMessageAt = m.createdAt;
    t.status = fromAdmin ? 'answered' : 'open';
    changed(t);
    if (!fromAdmin) {
      clearTimeout(t.timer);
      t.timer = later(ANSWER_MS, () => answer(t));
    }
  }

  /** The operator's answer to the user's last message. */
  function answer(t) {
    if (t.status === 'closed' || t.messages[t.messages.length - 1].fromAdmin) return;
    addMessage(t, 'سلام، پیام شما دریافت شد و کارشناس پشتیبانی آن را بررسی می‌کند. نتیجه در همین گفتگو اعلام می‌شود.', true);
    app.notify(t.userId, { kind: 'ticket', title: 'پاسخ پشتیبانی', body: `به تیکت «${t.subject}» پاسخ داده شد.` });
  }

  function findTicket(id, user) {
    const t = tickets.get(String(id));
    return t && t.userId === user.id ? t : fail(404, 'تیکت پیدا نشد');
  }

  app.api('GET', 'support/tickets', (req) => [...tickets.values()]
    .filter((t) => t.userId === req.user.id)
    .sort((x, y) => y.lastMessageAt - x.lastMessageAt)
    .map(ticketView));

  app.api('GET', 'support/tickets/{id}', (req) => ticketView(findTicket(req.params.id, req.user)));

  app.api('POST', 'support/tickets', (req) => {
    const b = req.body;
    const subject = text(b.subject, 3, 120, 'عنوان');
    const body = text(b.body, 5, 4000, 'شرح مشکل');
    if (!CATEGORIES.includes(b.category)) fail(400, 'موضوع تیکت معتبر نیست');
    const attachment = attachmentOf(b.attachmentUrl, req.user);
    const t = {
      id: app.nextId('t'), userId: req.user.id, subject, category: b.category, status: 'open',
      orderId: b.orderId ? String(b.orderId) : null, auctionId: b.auctionId ? String(b.auctionId) : null,
      createdAt: app.now(), lastMessageAt: app.now(), messages: [], timer: null,
    };
    tickets.set(t.id, t);
    addMessage(t, body, false, attachment);
    return ticketView(t);
  });

  app.api('POST', 'support/tickets/{id}/messages', (req) => {
    const t = findTicket(req.params.id, req.user);
    if (t.status === 'closed') fail(400, 'این تیکت بسته شده است؛ برای مشکل تازه تیکت جدید ثبت کنید');
    const body = text(req.body.body, 1, 4000, 'متن پاسخ');
    addMessage(t, body, false, attachmentOf(req.body.attachmentUrl, req.user));
    return ticketView(t);
  });

  app.api('POST', 'support/tickets/{id}/close', (req) => {
    const t = findTicket(req.params.id, req.user);
    if (t.status !== 'closed') {
      t.status = 'closed';
      clearTimeout(t.timer);
      changed(t);
    }
    return ticketView(t);
  });

  // ------------------------------------------------------------------ complaints

  const complaints = new Map(); // id -> complaint (with userId)

  const complaintView = (c) => {
    const { userId, ...view } = c;
    return view;
  };

  function addEvent(c, toStatus, fromAdmin, kind, publicMessage = null) {
    c.events.push({
      id: app.nextId('e'), createdAt: app.now(), kind, fromStatus: c.events.length ? c.status : null,
      toStatus, fromAdmin, publicMessage,
    });
    c.status = toStatus;
    c.updatedAt = app.now();
    if (fromAdmin) {
      app.notify(c.userId, { kind: 'complaint', title: 'شکایت شما', body: `«${c.title}»: ${publicMessage}` });
    }
  }

  /** The operator's two steps: take the complaint up, then decide it. */
  function review(c, user) {
    later(STEP_MS, () => {
      addEvent(c, 'in_progress', true, 'status', 'شکایت شما به کارشناس سپرده شد و در حال بررسی است.');
      later(STEP_MS, () => {
        const a = c.targetType === 'auction' ? app.auctions.get(c.targetId) : null;
        const outsider = a && !a.attendees.has(user.id) && !a.bids.some((x) => x.userId === user.id) && a.winnerId !== user.id;
        if (outsider) addEvent(c, 'rejected', true, 'status', 'شما در این مزایده شرکت نکرده‌اید؛ شکایت رد شد.');
        else addEvent(c, 'resolved', true, 'status', 'بررسی شد و مشکل برطرف شد. از صبر شما سپاسگزاریم.');
      });
    });
  }

  app.api('GET', 'complaints', (req) => [...complaints.values()]
    .filter((c) => c.userId === req.user.id)
    .sort((x, y) => y.updatedAt - x.updatedAt)
    .map(complaintView));

  app.api('GET', 'complaints/{id}', (req) => {
    const c = complaints.get(req.params.id);
    return c && c.userId === req.user.id ? complaintView(c) : fail(404, 'شکایت پیدا نشد');
  });

  app.api('POST', 'complaints', (req) => {
    const b = req.body;
    if (!['order', 'auction'].includes(b.targetType)) fail(400, 'مورد شکایت باید سفارش یا مزایده باشد');
    let targetId = text(b.targetId, 1, 64, 'شناسه مورد');
    const title = text(b.title, 3, 150, 'عنوان');
    const description = text(b.description, 5, 3000, 'شرح شکایت');
    let targetLabel;
    if (b.targetType === 'auction') {
      // By its id or by the display number the app shows, as the auction search finds it.
      const a = app.auctions.get(targetId)
        || [...app.auctions.values()].find((x) => String(x.displayNumber) === app.toLatin(targetId))
        || app.findAuction(targetId);
      targetId = a.id;
      targetLabel = `مزایده «${a.title}»`;
    } else {
      if (app.findOrder) app.findOrder(targetId, req.user);
      targetLabel = `سفارش ${targetId}`;
    }
    const c = {
      id: app.nextId('c'), userId: req.user.id, title, description, status: 'open',
      targetType: b.targetType, targetId, targetLabel, createdAt: app.now(), updatedAt: app.now(), events: [],
    };
    addEvent(c, 'open', false, 'opened');
    complaints.set(c.id, c);
    review(c, req.user);
    return complaintView(c);
  });

  // ------------------------------------------------------------------ product requests

  const requests = new Map(); // id -> request (with userId, image key, timer)

  const requestView = (r) => ({
    id: r.id, title: r.title, description: r.description, link: r.link, imageUrl: fileUrl(r.image),
    budget: r.budget, status: r.status, adminNote: r.adminNote, createdAt: r.createdAt,
  });

  /** The form's fields, checked as the sheet checks them. */
  function requestFields(b) {
    const budget = b.budget == null ? null : Number(b.budget);
    if (budget != null && !(Number.isFinite(budget) && budget >= 0)) fail(400, 'بودجه معتبر نیست');
    return {
      title: text(b.title, 2, 120, 'نام کالا'),
      description: text(b.description, 0, 2000, 'توضیحات'),
      link: text(b.link, 0, 500, 'لینک'),
      budget,
    };
  }

  function scheduleReview(r) {
    clearTimeout(r.timer);
    r.timer = later(REVIEW_MS, () => {
      if (r.status !== 'pending') return;
      const enough = r.link || r.budget;
      r.status = enough ? 'accepted' : 'rejected';
      r.adminNote = enough
        ? 'درخواست شما پذیرفته شد و در برنامه مزایده‌های آینده قرار می‌گیرد.'
        : 'برای بررسی، لینک یا بودجه تقریبی کالا لازم است.';
      app.notify(r.userId, { kind: 'productRequest', title: 'درخواست کالا', body: `«${r.title}»: ${r.adminNote}` });
    });
  }

  app.api('GET', 'product-requests', (req) => [...requests.values()]
    .filter((r) => r.userId === req.user.id)
    .sort((x, y) => y.createdAt - x.createdAt)
    .map(requestView));

  app.api('POST', 'product-requests', (req) => {
    const r = {
      id: app.nextId('pr'), userId: req.user.id, ...requestFields(req.body),
      image: attachmentOf(req.body.image, req.user), status: 'pending', adminNote: '', createdAt: app.now(), timer: null,
    };
    requests.set(r.id, r);
    scheduleReview(r);
    return requestView(r);
  });

  // The form is sent whole; image: a key replaces the image, "" removes it, absent keeps it.
  app.api('PATCH', 'product-requests/{id}', (req) => {
    const r = requests.get(req.params.id);
    if (!r || r.userId !== req.user.id) fail(404, 'درخواست پیدا نشد');
    if (r.status !== 'pending') fail(400, 'فقط درخواستی که در حال بررسی است ویرایش می‌شود');
    Object.assign(r, requestFields(req.body));
    if (req.body.image === '') r.image = null;
    else if (req.body.image != null) r.image = attachmentOf(req.body.image, req.user);
    scheduleReview(r);
    return requestView(r);
  });
};
