// Addresses and maps: the user's saved delivery addresses (GET/POST/PATCH/DELETE addresses, each
// answering the whole list, with exactly one default), the map setting GET app/map, and stand-ins
// of the two reverse-geocode services the address form's map calls, map.ir (GET /reverse, header
// x-api-key) and Neshan (GET /v5/reverse, header Api-Key), each answering in its own shape from a
// small table of places, by nearest distance.
// Its own checks where the client is silent: names, province, city and line are required, the
// mobile is 09 and nine digits, the postal code ten digits.
//
// The map setting: environment MAP_PROVIDER (osm | mapir | neshan, default osm) and MAP_API_KEY
// (the key the app gets and the reverse-geocode stand-ins demand). The one control:
// PUT /stand-in/map {provider, apiKey} replaces both until the server stops (the tests switch the
// engine with it); GET app/map and the reverse calls read the setting at request time.
'use strict';

// [lat, lng, province, county, city, neighbourhood, street]
const PLACES = [
  [35.7575, 51.4097, 'تهران', 'تهران', 'تهران', 'ونک', 'خیابان ملاصدرا'],
  [35.7008, 51.3379, 'تهران', 'تهران', 'تهران', 'آزادی', 'خیابان آزادی'],
  [35.6892, 51.3890, 'تهران', 'تهران', 'تهران', 'بازار', 'خیابان پانزده خرداد'],
  [35.8327, 50.9915, 'البرز', 'کرج', 'کرج', 'عظیمیه', 'بلوار عظیمیه'],
  [32.6539, 51.6660, 'اصفهان', 'اصفهان', 'اصفهان', 'نقش جهان', 'خیابان سپه'],
  [29.6100, 52.5311, 'فارس', 'شیراز', 'شیراز', 'ارم', 'خیابان ارم'],
  [36.2970, 59.6062, 'خراسان رضوی', 'مشهد', 'مشهد', 'حرم', 'خیابان امام رضا'],
  [38.0800, 46.2919, 'آذربایجان شرقی', 'تبریز', 'تبریز', 'ائل‌گلی', 'بلوار ائل‌گلی'],
].map(([lat, lng, province, county, city, neighbourhood, street]) => ({ lat, lng, province, county, city, neighbourhood, street }));

module.exports = (app) => {
  const map = { provider: process.env.MAP_PROVIDER || 'osm', apiKey: process.env.MAP_API_KEY || '' };
  const lists = new Map(); // userId -> [address], oldest first

  const listOf = (user) => {
    if (!lists.has(user.id)) lists.set(user.id, []);
    return lists.get(user.id);
  };

  // ------------------------------------------------------------ addresses

  const text = (v) => String(v == null ? '' : v).trim();

  function fieldsOf(body) {
    const a = {
      firstName: text(body.firstName), lastName: text(body.lastName), mobile: app.toLatin(text(body.mobile)),
      province: text(body.province), city: text(body.city), line: text(body.line),
      postalCode: app.toLatin(text(body.postalCode)), isDefault: body.isDefault === true,
    };
    if (!a.firstName || !a.lastName) app.fail(400, 'نام و نام خانوادگی گیرنده را بنویسید');
    if (!/^09\d{9}$/.test(a.mobile)) app.fail(400, 'شماره موبایل گیرنده معتبر نیست');
    if (!a.province || !a.city) app.fail(400, 'استان و شهر را مشخص کنید');
    if (!a.line) app.fail(400, 'نشانی را بنویسید');
    if (!/^\d{10}$/.test(a.postalCode)) app.fail(400, 'کد پستی باید ۱۰ رقم باشد');
    return a;
  }

  /** Exactly one default: the one just marked, else the one there was, else the oldest. */
  function settle(list, marked) {
    if (marked && marked.isDefault) list.forEach((a) => { a.isDefault = a === marked; });
    if (list.length && !list.some((a) => a.isDefault)) list[0].isDefault = true;
    return list;
  }

  const find = (req) => listOf(req.user).find((a) => a.id === req.params.id) || app.fail(404, 'این نشانی پیدا نشد');

  app.api('GET', 'addresses', (req) => listOf(req.user));

  app.api('POST', 'addresses', (req) => {
    const list = listOf(req.user);
    const address = { id: app.nextId(), ...fieldsOf(req.body) };
    list.push(address);
    return settle(list, address);
  });

  app.api('PATCH', 'addresses/{id}', (req) => {
    const address = find(req);
    Object.assign(address, fieldsOf(req.body));
    return settle(listOf(req.user), address);
  });

  app.api('DELETE', 'addresses/{id}', (req) => {
    const address = find(req);
    const list = listOf(req.user);
    list.splice(list.indexOf(address), 1);
    return settle(list);
  });

  // ------------------------------------------------------------ map setting and reverse geocoding

  app.api('GET', 'app/map', () => ({ provider: map.provider, apiKey: map.apiKey || null }));

  app.route('PUT', '/stand-in/map', (req) => {
    map.provider = text(req.body.provider) || 'osm';
    map.apiKey = text(req.body.apiKey);
    return { provider: map.provider, apiKey: map.apiKey || null };
  });

  /** The nearest place of the table to lat/lng of the query; 400 without a point. */
  function nearest(lat, lng) {
    const [y, x] = [Number(lat), Number(lng)];
    if (lat == null || lng == null || !Number.isFinite(y) || !Number.isFinite(x)) app.fail(400, null, null, 'lat and lng are required');
    const rad = (d) => (d * Math.PI) / 180;
    const distance = (p) => {
      const a = Math.sin(rad(p.lat - y) / 2) ** 2 + Math.cos(rad(y)) * Math.cos(rad(p.lat)) * Math.sin(rad(p.lng - x) / 2) ** 2;
      return Math.asin(Math.sqrt(a));
    };
    return PLACES.reduce((best, p) => (distance(p) < distance(best) ? p : best));
  }

  const keyOk = (given) => !!map.apiKey && given === map.apiKey;

  // map.ir: GET /reverse?lat=&lon= with x-api-key.
  app.route('GET', '/reverse', (req) => {
    if (!keyOk(req.headers['x-api-key'])) app.fail(401, null, null, 'Unauthenticated');
    const p = nearest(req.query.lat, req.query.lon);
    return {
      address: `ایران، استان ${p.province}، ${p.city}، ${p.neighbourhood}، ${p.street}`,
      address_compact: `${p.province}، ${p.city}، ${p.neighbourhood}، ${p.street}`,
      primary: p.street, country: 'ایران', province: p.province, county: p.county, city: p.city,
      neighbourhood: p.neighbourhood,
    };
  });

  // Neshan: GET /v5/reverse?lat=&lng= with Api-Key; the province comes as "استان ...".
  app.route('GET', '/v5/reverse', (req) => {
    if (!keyOk(req.headers['api-key'])) app.fail(480, null, null, 'Key not found');
    const p = nearest(req.query.lat, req.query.lng);
    return {
      status: 'OK', formatted_address: `${p.city}، ${p.neighbourhood}، ${p.street}`,
      route_name: p.street, neighbourhood: p.neighbourhood, city: p.city, state: `استان ${p.province}`, county: p.county,
    };
  });
};
