// Called by the native side with {origin, provider, query, artist, searchFallback, expectedPage,
// visited, waitForResults}; answers {kind, url}: navigate to the tab page that best matches the
// song, download from a tab page, search when the page is neither, or wait while results may come.
(function (context) {
  'use strict';
  const gprotab = context.provider === 'GPROTAB';
  const searchPath = gprotab ? '/en/search' : '/search';
  const tabPage = gprotab ? /^\/en\/tabs\/[a-z0-9_-]+\/[a-z0-9_-]+$/ : /^\/tabs\/[a-z0-9_-]+\/[a-z0-9_-]+$/;
  const words = (text) => String(text || '').toLowerCase().normalize('NFKD')
    .replace(/[^a-z0-9]+/g, ' ').trim().split(' ').filter(Boolean);
  const isDownload = (url) => (gprotab
    ? tabPage.test(url.pathname) && url.search === '?download'
    : /^\/tabs\/[a-z0-9_-]+\/[a-z0-9_-]+\/download$/.test(url.pathname))
    || /\.(gp|gp3|gp4|gp5|gpx|gtp)$/i.test(url.pathname);
  const visited = new Set(context.visited || []);
  const here = new URL(location.href);
  const links = [];
  for (const anchor of document.querySelectorAll('a[href]')) {
    try {
      const url = new URL(anchor.getAttribute('href'), location.href);
      if (url.origin === context.origin && !url.hash) links.push({ url, text: anchor.textContent });
    } catch (error) {
      // A malformed link is skipped.
    }
  }
  const later = { kind: context.waitForResults ? 'wait' : 'none', url: '' };

  if (tabPage.test(here.pathname)) {
    const download = links.find((link) => isDownload(link.url));
    return download ? { kind: 'download', url: download.url.href } : later;
  }
  if (here.pathname === searchPath) {
    const title = words(context.query);
    const artist = words(context.artist);
    let best = null;
    let bestScore = -Infinity;
    for (const link of links) {
      if (!tabPage.test(link.url.pathname) || isDownload(link.url) || visited.has(link.url.href)) continue;
      const found = new Set(words(`${link.text} ${link.url.pathname}`));
      // Every title word must be there; the artist's words count, extra words count against.
      if (!title.every((word) => found.has(word))) continue;
      const score = artist.filter((word) => found.has(word)).length * 2 - found.size * 0.1;
      if (score > bestScore) {
        best = link;
        bestScore = score;
      }
    }
    return best ? { kind: 'navigate', url: best.url.href } : later;
  }
  if (context.searchFallback) {
    const search = new URL(searchPath, context.origin);
    if (gprotab) search.searchParams.set('type', 'song');
    search.searchParams.set('q', context.query);
    if (!visited.has(search.href)) return { kind: 'search', url: search.href };
  }
  return { kind: 'none', url: '' };
})
