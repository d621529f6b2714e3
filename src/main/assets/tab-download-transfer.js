// Called by the native side with {token, url, origin, maximum}: fetches the file in the page and
// sends it through SongunoTabTransfer as begin, chunks of at most 32 KiB in Base64, and end (or
// error), each with the token and the next sequence, the next only after the native reply.
(function (job) {
  'use strict';
  const channel = window.SongunoTabTransfer;
  if (!channel) return;
  let sequence = 0;
  let waiting = null;
  channel.onmessage = (event) => {
    let reply;
    try {
      reply = JSON.parse(event.data);
    } catch (error) {
      return;
    }
    if (!waiting || reply.token !== job.token || reply.sequence !== waiting.sequence) return;
    const resolve = waiting.resolve;
    waiting = null;
    resolve(reply);
  };
  const send = (message) => new Promise((resolve) => {
    waiting = { sequence, resolve };
    channel.postMessage(JSON.stringify(Object.assign({ token: job.token, sequence }, message)));
    sequence += 1;
  });
  const base64 = (bytes) => {
    let text = '';
    for (let index = 0; index < bytes.length; index += 1) text += String.fromCharCode(bytes[index]);
    return btoa(text);
  };
  (async () => {
    try {
      const response = await fetch(job.url, { credentials: 'include' });
      if (!response.ok) {
        await send({ type: 'error', code: 'http', status: response.status });
        return;
      }
      const bytes = new Uint8Array(await response.arrayBuffer());
      if (bytes.length > job.maximum) {
        await send({ type: 'error', code: 'size' });
        return;
      }
      let reply = await send({
        type: 'begin',
        length: bytes.length,
        disposition: response.headers.get('content-disposition') || '',
        mime: response.headers.get('content-type') || '',
      });
      for (let offset = 0; !reply.cancel && offset < bytes.length; offset += 32768) {
        reply = await send({ type: 'chunk', data: base64(bytes.subarray(offset, offset + 32768)) });
      }
      if (!reply.cancel) await send({ type: 'end' });
    } catch (error) {
      if (!waiting) send({ type: 'error', code: 'network' });
    }
  })();
})
