#!/usr/bin/env python3
"""STAND-IN for the company's REST server and for Google's Directions API, which these machines can't
reach. Not part of the app: runs and tests start it so that the app's own code has a server to talk to.

Usage: server.py WORK_DIR [DATA_FILE]

Serves HTTPS on 127.0.0.1:443 for the app's host names (stubs/hosts points them here through the
JVM's -Djdk.net.hosts.file). At the first start it makes a certificate for those names in WORK_DIR
and a trust store holding it (WORK_DIR/truststore.p12, password changeit) for
-Djavax.net.ssl.trustStore. The state comes from DATA_FILE (default stubs/data.json) and is kept in
memory: every reply is computed from it and from the request. Uploaded invoices are saved in
WORK_DIR/facturas. Prints "listo" when it accepts connections; it stops when its stdin closes.
"""
import binascii
import datetime
import json
import math
import os
import ssl
import subprocess
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HOSTS = ["api.example", "store.example", "backend.example", "maps.googleapis.com"]
STUBS = os.path.dirname(os.path.abspath(__file__))
ICONOS = "/wms/admin/img/publicidad/"
FACTURAS = "/wms/admin/img/documentos/facturas/"

work = os.path.abspath(sys.argv[1])
data_file = sys.argv[2] if len(sys.argv) > 2 else os.path.join(STUBS, "data.json")
lock = threading.Lock()


class Error(Exception):
    pass


def certificate():
    key, cert = os.path.join(work, "stub-key.pem"), os.path.join(work, "stub-cert.pem")
    store = os.path.join(work, "truststore.p12")
    if not os.path.isfile(store):
        os.makedirs(work, exist_ok=True)
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "365",
                        "-subj", "/CN=arctrasnporte stub", "-keyout", key, "-out", cert,
                        "-addext", "subjectAltName=" + ",".join("DNS:" + h for h in HOSTS)],
                       check=True, capture_output=True)
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stub", "-file", cert,
                        "-keystore", store, "-storetype", "PKCS12", "-storepass", "changeit"],
                       check=True, capture_output=True)
    return key, cert


def load():
    with open(data_file, encoding="utf-8") as f:
        state = json.load(f)
    now = datetime.datetime.now()
    for pedido in state["pedidos"]:
        fecha = now - datetime.timedelta(days=pedido.pop("hace_dias"))
        pedido["fecha"] = fecha.strftime("%Y-%m-%d %H:%M")
        pedido.setdefault("imgfactura", "")
    return state


state = load()


def conductor(id_conductor):
    for c in state["conductores"]:
        if c["id"] == id_conductor:
            return c
    raise Error("Conductor desconocido")


def pedido(ordernumber):
    for p in state["pedidos"]:
        if p["ordernumber"] == ordernumber:
            return p
    raise Error("Pedido desconocido")


def fila(p):
    """One order as a row; a pending order (estado 1) has no driver yet, so idConductor is "0"."""
    campos = ["ordernumber", "nombrecliente", "valorRodamiento", "fecha", "origen", "destino", "estado",
              "location_origin", "location_destin", "descripcion", "idCliente", "telefono", "nombreSucursal",
              "url_icono", "tipoPago", "imgfactura"]
    row = {k: p[k] for k in campos}
    row["idConductor"] = "0" if p["estado"] == "1" else p["conductor"]
    row["ValorTotalPedido"] = str(sum(int(i["valorItem"]) for i in p["items"]))
    row["tiporamo"] = ", ".join(dict.fromkeys(i["tiporamo"] for i in p["items"]))
    return row


def asignado(id_conductor):
    return [p for p in state["pedidos"] if p["conductor"] == id_conductor and p["estado"] == "2"]


def adbapp(form):
    empresa = state["empresas"].get(form.get("RALTEDEX_EMPRESA_NIT_APP"))
    if empresa is None:
        raise Error("Empresa desconocida")
    reply = {"access-control-allright": "true", "access-control-vercion": empresa["vercion"],
             "header-control-color": empresa["color_encabezado"]}
    for n, color in enumerate(empresa["colores_gradiente"], 1):
        reply["gradient-control-color%d" % n] = color
    return reply


def login(form):
    for c in state["conductores"]:
        if c["usuario"] == form.get("usr") and c["clave"] == form.get("pass"):
            return {"idConductor": c["id"], "nombre": c["nombre"], "documento": c["documento"], "correo": c["correo"]}
    return {"error": "Usuario o contraseña incorrectos"}


def servicio_asignado(id_conductor):
    c = conductor(id_conductor)
    pedidos = asignado(id_conductor)
    if pedidos:
        return {"success": True, "data": [fila(pedidos[0])]}
    return {"success": False, "estadoConductor": c["estado"]}


def estado_conductor(form):
    c = conductor(form.get("idConductor"))
    if form.get("estado") not in ("0", "1"):
        raise Error("Estado inválido")
    c["estado"] = form["estado"]
    return {"success": True, "estadoConductor": c["estado"]}


def activos(form):
    conductor(form.get("idConductor"))
    return [fila(p) for p in asignado(form["idConductor"])]


def pedidos_del_mes(form):
    """This month's orders of the driver, one row per product unit, by order then product."""
    conductor(form.get("idConductor"))
    mes = datetime.date.today().strftime("%Y-%m")
    rows = []
    for p in sorted(state["pedidos"], key=lambda p: p["ordernumber"]):
        if p["conductor"] == form["idConductor"] and p["fecha"].startswith(mes):
            for item in sorted(p["items"], key=lambda i: i["idProducto"]):
                rows.append(dict(fila(p), **item))
    return rows


def cancelar(form):
    p = pedido(form.get("ordernumber"))
    p["estado"] = "4"
    return {"success": True}


def finalizar(form):
    p = pedido(form.get("ordernumber"))
    if p["conductor"] != form.get("idConductor"):
        raise Error("El pedido no es de este conductor")
    try:
        imagen = binascii.a2b_base64(form.get("imgfactura", ""))
    except binascii.Error:
        raise Error("imgfactura no es Base64")
    if not imagen:
        raise Error("Falta imgfactura")
    os.makedirs(os.path.join(work, "facturas"), exist_ok=True)
    n = len(os.listdir(os.path.join(work, "facturas"))) + 1
    nombre = "factura-%s-%d.jpg" % (p["ordernumber"], n)
    with open(os.path.join(work, "facturas", nombre), "wb") as f:
        f.write(imagen)
    p.update(estado="3", imgfactura=nombre, coordenadas_entrega=form.get("coordenadasCondutor", ""))
    return {"success": True, "imgfactura": nombre}


ACCIONES = {
    "ADBapp": adbapp,
    "login": login,
    "getAllServicesDomiciliarios": lambda form: servicio_asignado(form.get("idConductor")),
    "getAllServices": lambda form: servicio_asignado(form.get("iduser")),
    "updateEstadoCondutor": estado_conductor,
    "getPedidosXConductorActivos": activos,
    "getPedidosXConductor": pedidos_del_mes,
    "cancelarPedido": cancelar,
    "updateServiceFin": finalizar,
}


def encode_polyline(points):
    """Google's encoded polyline format: rounded deltas in 5-bit chunks, each chunk + 63."""
    out, previous = [], (0, 0)
    for point in points:
        current = tuple(int(round(v * 1e5)) for v in point)
        for value in (current[0] - previous[0], current[1] - previous[1]):
            value = ~(value << 1) if value < 0 else value << 1
            while value >= 0x20:
                out.append(chr((0x20 | (value & 0x1f)) + 63))
                value >>= 5
            out.append(chr(value + 63))
        previous = current
    return "".join(out)


def directions(query):
    try:
        origin = [float(v) for v in query["origin"][0].split(",")]
        destination = [float(v) for v in query["destination"][0].split(",")]
        if len(origin) != 2 or len(destination) != 2:
            raise ValueError
    except (KeyError, ValueError):
        return 400, {"status": "INVALID_REQUEST", "routes": []}
    la1, lo1, la2, lo2 = map(math.radians, origin + destination)
    h = math.sin((la2 - la1) / 2) ** 2 + math.cos(la1) * math.cos(la2) * math.sin((lo2 - lo1) / 2) ** 2
    meters = 2 * 6371000 * math.asin(math.sqrt(h))
    leg = {"distance": {"text": "%.1f km" % (meters / 1000), "value": int(round(meters))}}
    return 200, {"status": "OK", "routes": [{"overview_polyline": {"points": encode_polyline([origin, destination])},
                                             "legs": [leg]}]}


class Handler(BaseHTTPRequestHandler):

    def reply(self, status, body, content_type="application/json; charset=utf-8"):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        form = {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode("utf-8"), keep_blank_values=True).items()}
        accion = ACCIONES.get(form.get("rest"))
        if accion is None:
            return self.reply(400, {"error": "Acción desconocida: %s" % form.get("rest")})
        with lock:
            try:
                body = accion(form)
            except Error as e:
                body = {"success": False, "error": str(e)}
        self.reply(200, body)

    def do_GET(self):
        url = urlparse(self.path)
        if url.path == "/maps/api/directions/json":
            return self.reply(*directions(parse_qs(url.query)))
        for prefix, folder in ((ICONOS, os.path.join(STUBS, "img")), (FACTURAS, os.path.join(work, "facturas"))):
            name = url.path[len(prefix):]
            if url.path.startswith(prefix) and name and "/" not in name:
                path = os.path.join(folder, name)
                if os.path.isfile(path):
                    with open(path, "rb") as f:
                        kind = "image/png" if name.endswith(".png") else "image/jpeg"
                        return self.reply(200, f.read(), kind)
        self.reply(404, {"error": "No encontrado"})

    def log_message(self, format, *args):
        sys.stderr.write("stub: %s\n" % (format % args))


def main():
    key, cert = certificate()
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    ThreadingHTTPServer.allow_reuse_address = True
    server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    threading.Thread(target=server.serve_forever, daemon=True).start()
    print("listo", flush=True)
    sys.stdin.read()
    server.shutdown()


main()
