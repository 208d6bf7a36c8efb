// The player page's own logic, run with Node's test runner against a recording m3uConnector.
const test = require('node:test');
const assert = require('node:assert');

let calls = [];
globalThis.m3uConnector = new Proxy({}, { get: (target, name) => (...args) => calls.push([name, ...args]) });
const page = require('../../main/assets/player.js');

const PLAYLIST = [
    '#EXTM3U',
    '#EXTINF:-1 tvg-logo="http://logo/one.png" group-title="News",One, the first',
    'http://tv/one.m3u8',
    '#EXTINF:-1 group-title="Movies",Two',
    '#KODIPROP:inputstream.adaptive.license_type=com.widevine.alpha',
    '#KODIPROP:inputstream.adaptive.license_key=https://licence/two',
    '#EXTVLCOPT:http-user-agent=skipped',
    'http://tv/two.mpd',
    '#EXTINF:-1,Three',
    'http://tv/three.m3u8'
].join('\r\n');

test('reads names, logo, group and DRM lines; a URL line ends the entry', () => {
    const list = page.parseM3u(PLAYLIST);
    assert.deepStrictEqual(list.map((c) => c.name), ['the first', 'Two', 'Three']);
    assert.deepStrictEqual(list[0], { name: 'the first', logo: 'http://logo/one.png', group: 'News',
        drmType: '', drmLicense: '', url: 'http://tv/one.m3u8' });
    assert.strictEqual(list[1].drmType, 'com.widevine.alpha');
    assert.strictEqual(list[1].drmLicense, 'https://licence/two');
    assert.strictEqual(list[2].drmType, '');
});

test('a bad file shows a message and keeps the list that was there', () => {
    calls = [];
    assert.strictEqual(page.parseM3u('http://tv/one.m3u8'), null);
    assert.strictEqual(page.loadPlaylist(PLAYLIST), true);
    assert.deepStrictEqual(calls, [['printToast', '3 channels loaded.']]);
    assert.strictEqual(page.loadPlaylist('#EXTINF:-1,No header\nhttp://tv/x'), false);
    assert.strictEqual(page.loadPlaylist('#EXTM3U\n#EXTINF:-1,No URL'), false);
    calls = [];
    page.doKey(1012);
    assert.deepStrictEqual(calls[1], ['loadVideo', 'http://tv/three.m3u8', 'Three', '', '']);
});

test('remote keys choose channels and drive the player through the bridge', () => {
    page.loadPlaylist(PLAYLIST);
    calls = [];
    page.doKey(1011);
    page.doKey(1011);
    assert.deepStrictEqual(calls.slice(0, 2), [['setDrmLicense', '', ''],
        ['loadVideo', 'http://tv/one.m3u8', 'the first', 'News', 'http://logo/one.png']]);
    assert.deepStrictEqual(calls.slice(2), [['setDrmLicense', 'com.widevine.alpha', 'https://licence/two'],
        ['loadVideo', 'http://tv/two.mpd', 'Two', 'Movies', '']]);
    calls = [];
    page.doKey(1017);
    page.doKey(1012);
    page.doKey(999);
    assert.deepStrictEqual(calls.filter((c) => c[0] === 'loadVideo').map((c) => c[2]), ['the first', 'Three']);
    calls = [];
    [1015, 1015, 1002, 1003, 1004, 1005].forEach(page.doKey);
    assert.deepStrictEqual(calls.map((c) => c[0]), ['pauseVideo', 'resumeVideo', 'enableSubtitles',
        'stepBackward', 'stepForward', 'showControls']);
});

test('settings take whole buffer seconds only', () => {
    calls = [];
    assert.strictEqual(page.applySettings('Agent/1', '1.5'), false);
    assert.strictEqual(page.applySettings('Agent/1', '99999999999'), false);
    assert.deepStrictEqual(calls, []);
    assert.strictEqual(page.applySettings('Agent/1', '12'), true);
    assert.deepStrictEqual(calls, [['setUserAgent', 'Agent/1'], ['setBufferLength', '12']]);
});
