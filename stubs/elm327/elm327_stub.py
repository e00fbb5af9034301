#!/usr/bin/env python3
"""Stand-in for an ELM327 OBD-II adapter and the car behind it (a device these machines lack).

Speaks the ELM327 text protocol (a command ends with CR; the reply ends with a '>' prompt) on a TCP
port of 127.0.0.1, like a Wi-Fi adapter, and with --tty on a pseudo-terminal linked as that path
(e.g. /dev/ttyUSB9), like a USB or Bluetooth adapter. Every reply is computed from a vehicle state
read from a JSON file (see car.json); the clear commands empty the codes of the selected block. A
block with a "protocol" answers only on it: the one set by ATSP, or on auto (0) the engine's.

    python3 stubs/elm327/elm327_stub.py stubs/elm327/car.json --port 35000 --tty /dev/ttyUSB9
"""
import argparse
import json
import os
import signal
import socketserver
import sys
import threading
import tty

LOCK = threading.Lock()


def hexbytes(value, count):
    return ' '.join('%02X' % ((int(value) >> (8 * i)) & 0xFF) for i in reversed(range(count)))


def dtc_bytes(code):
    """'P0301' -> '03 01': two bits of system letter, then the four digits."""
    b1 = ('PCBU'.index(code[0]) << 6) | int(code[1:3], 16)
    return '%02X %s' % (b1, code[3:5])


class Elm327:
    """One adapter link: its own echo, header and protocol, sharing the car's state."""

    def __init__(self, car, name):
        self.car, self.name = car, name
        self.reset()

    def reset(self):
        self.echo, self.header, self.protocol = True, '7DF', '0'

    def block(self):
        # A functional (7DF) request is answered by the engine block.
        blocks = self.car['blocks']
        block = blocks.get('7E0' if self.header == '7DF' else self.header)
        protocol = self.protocol if self.protocol != '0' else blocks.get('7E0', {}).get('protocol')
        return block if block is None or block.get('protocol', protocol) == protocol else None

    def answer(self, raw):
        cmd = raw.replace(' ', '').upper()
        print('[%s] %s %s' % (self.name, self.header, cmd), flush=True)
        echo = (raw + '\r') if self.echo else ''
        with LOCK:
            out = self.at(cmd[2:]) if cmd.startswith('AT') else self.request(cmd)
        return echo + out + '\r\r>'

    def at(self, cmd):
        readings = self.car['readings']
        if cmd in ('Z', 'I', 'D'):
            if cmd == 'Z':
                self.reset()
            return 'ELM327 v1.5'
        if cmd in ('E0', 'E1'):
            self.echo = cmd == 'E1'
            return 'OK'
        if cmd.startswith('SP') and len(cmd) > 2:
            self.protocol = cmd[2:]
            return 'OK'
        if cmd.startswith('SH') and len(cmd) > 2:
            self.header = cmd[2:]
            return 'OK'
        if cmd == 'RV':
            return '%.1fV' % readings['voltage']
        if cmd in ('L0', 'L1', 'H0', 'H1', 'AT1', 'FI') or cmd.startswith(('SP', 'CRA')):
            return 'OK'
        return '?'

    def request(self, cmd):
        block = self.block()
        if block is None or len(cmd) < 2:
            return 'NO DATA'
        sid, rest = cmd[:2], cmd[2:]
        positive = '%02X' % (int(sid, 16) + 0x40)
        spaced = ' '.join(rest[i:i + 2] for i in range(0, len(rest), 2))
        records = block.get('records', {})
        if cmd in records:
            return '%s %s %s' % (positive, spaced, records[cmd])
        codes, pending = block.setdefault('codes', []), block.setdefault('pending', [])
        engine = block is self.car['blocks'].get('7E0')
        if sid == '01' and engine:
            data = self.mode01(rest)
            return '41 %s %s' % (rest, data) if data else 'NO DATA'
        if cmd in ('03', '07'):
            found = codes if cmd == '03' else pending
            if block.get('protocol', '6') in ('1', '2', '3', '4', '5'):  # one 7-byte message, padded with 00 00
                return ' '.join([positive] + [dtc_bytes(c) for c in found] + ['00 00'] * (3 - len(found)))
            return ' '.join([positive, '%02X' % len(found)] + [dtc_bytes(c) for c in found])  # CAN: a count
        if cmd.startswith('1902'):  # status availability mask, then DTC high, middle, low and status
            return ' '.join(['59 02 FF'] + [dtc_bytes(c) + ' 00 08' for c in codes])
        if cmd == '1800FF00':  # a count, then two code bytes and a status byte each
            return ' '.join(['58 %02X' % len(codes)] + [dtc_bytes(c) + ' 20' for c in codes])
        if cmd == '04' or cmd.startswith('14FF'):
            codes.clear()
            pending.clear()
            return positive
        if sid == '10':
            return '50 ' + spaced
        if cmd == '222001' and engine:
            return '62 20 01 ' + hexbytes(self.car['readings']['odometer'], 3)
        return 'NO DATA'

    def mode01(self, pid):
        r = self.car['readings']
        values = {
            '04': lambda: hexbytes(round(r['load'] * 255 / 100), 1),
            '05': lambda: hexbytes(r['coolant'] + 40, 1),
            '0C': lambda: hexbytes(r['rpm'] * 4, 2),
            '0D': lambda: hexbytes(r['speed'], 1),
            '10': lambda: hexbytes(round(r['maf'] * 100), 2),
            '31': lambda: hexbytes(r['distance_since_clear'], 2),
        }
        return values[pid]() if pid in values else None


def serve_commands(elm, read, write):
    """Reads commands ending with CR and writes each reply; returns when the link closes."""
    buf = b''
    while True:
        chunk = read()
        if not chunk:
            return
        buf += chunk
        while b'\r' in buf:
            line, buf = buf.split(b'\r', 1)
            write(elm.answer(line.decode('ascii', 'replace').strip()).encode('ascii'))


def serve_tty(car, link):
    master, slave = os.openpty()
    tty.setraw(slave)  # kept open, so the master never reads EIO between clients
    if os.path.lexists(link):
        os.remove(link)
    os.symlink(os.ttyname(slave), link)
    print('serial adapter on %s -> %s' % (link, os.ttyname(slave)), flush=True)
    elm = Elm327(car, link)
    serve_commands(elm, lambda: os.read(master, 256), lambda data: os.write(master, data))


def main():
    parser = argparse.ArgumentParser(description='ELM327 adapter and car stand-in')
    parser.add_argument('state', help='JSON file with the vehicle state')
    parser.add_argument('--port', type=int, default=35000, help='TCP port on 127.0.0.1 (0 picks one)')
    parser.add_argument('--tty', help='also serve on a pseudo-terminal linked at this path')
    args = parser.parse_args()
    with open(args.state, encoding='utf-8') as f:
        car = json.load(f)

    class Handler(socketserver.BaseRequestHandler):
        def handle(self):
            elm = Elm327(car, 'tcp:%d' % self.client_address[1])
            serve_commands(elm, lambda: self.request.recv(256), self.request.sendall)

    socketserver.ThreadingTCPServer.allow_reuse_address = True
    server = socketserver.ThreadingTCPServer(('127.0.0.1', args.port), Handler)
    server.daemon_threads = True
    print('wifi adapter on 127.0.0.1:%d' % server.server_address[1], flush=True)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    if args.tty:
        threading.Thread(target=serve_tty, args=(car, args.tty), daemon=True).start()
    try:
        server.serve_forever()
    except (KeyboardInterrupt, SystemExit):
        pass
    finally:
        if args.tty and os.path.islink(args.tty):
            os.remove(args.tty)


if __name__ == '__main__':
    sys.exit(main())
