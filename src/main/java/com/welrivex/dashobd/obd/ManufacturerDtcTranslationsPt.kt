package com.welrivex.dashobd.obd

/**
 * Tradução manual para português das descrições de DTC do fabricante,
 * indexada pelo texto exato em inglês.
 */
val manufacturerDtcTranslationsPt: Map<String, String> = mapOf(
    "ABS \u2014 Hydraulic Pump Motor Circuit Fault" to
        "ABS \u2014 Avaria no circuito do motor da bomba hidráulica",
    "Accelerator Pedal Position (APP) Sensor 1 Circuit Failure" to
        "Falha no circuito do sensor 1 de posição do pedal do acelerador (APP)",
    "Accelerator Pedal Position (APP) Sensor 1 and 2 Correlation" to
        "Correlação entre os sensores 1 e 2 de posição do pedal do acelerador (APP)",
    "Accelerator Pedal Position (APP) Sensor 2 Circuit Failure" to
        "Falha no circuito do sensor 2 de posição do pedal do acelerador (APP)",
    "Accelerator Pedal Position Sensor Circuit" to
        "Circuito do sensor de posição do pedal do acelerador",
    "Accelerator Pedal Position Sensor Range/Performance" to
        "Gama/desempenho do sensor de posição do pedal do acelerador",
    "Air-Fuel Ratio Sensor (Sensor 1) Circuit Malfunction" to
        "Mau funcionamento do circuito do sensor de relação ar-combustível (sensor 1)",
    "Air-Fuel Ratio Sensor (Sensor 1) Heater Circuit Malfunction" to
        "Mau funcionamento do circuito de aquecimento do sensor de relação ar-combustível (sensor 1)",
    "Air-Fuel Ratio Sensor (Sensor 1) Heater System" to
        "Sistema de aquecimento do sensor de relação ar-combustível (sensor 1)",
    "Air-Fuel Ratio Sensor (Sensor 1) Label Signal Circuit High" to
        "Sinal alto no circuito de identificação do sensor de relação ar-combustível (sensor 1)",
    "Air-Fuel Ratio Sensor (Sensor 1) Label Signal Circuit Low" to
        "Sinal baixo no circuito de identificação do sensor de relação ar-combustível (sensor 1)",
    "Air-Fuel Ratio Sensor (Sensor 1) Range/Performance" to
        "Gama/desempenho do sensor de relação ar-combustível (sensor 1)",
    "Air-Fuel Ratio Sensor (Sensor 1) Range/Performance Problem" to
        "Problema de gama/desempenho do sensor de relação ar-combustível (sensor 1)",
    "Air-Fuel Ratio Sensor (Sensor 1) Slow Response" to
        "Resposta lenta do sensor de relação ar-combustível (sensor 1)",
    "Air-Fuel Ratio Sensor Circuit Range/Performance (Bank 1 Sensor 1)" to
        "Gama/desempenho do circuito do sensor de relação ar-combustível (banco 1, sensor 1)",
    "Air-Fuel Ratio Sensor Circuit Range/Performance (Bank 2 Sensor 1)" to
        "Gama/desempenho do circuito do sensor de relação ar-combustível (banco 2, sensor 1)",
    "Air-Fuel Ratio Sensor Heater Circuit Response (Bank 1 Sensor 1)" to
        "Resposta do circuito de aquecimento do sensor de relação ar-combustível (banco 1, sensor 1)",
    "Air-Fuel Ratio Sensor Heater Circuit Response (Bank 2 Sensor 1)" to
        "Resposta do circuito de aquecimento do sensor de relação ar-combustível (banco 2, sensor 1)",
    "Air-Fuel Ratio Sensor Response (Bank 1 Sensor 1)" to
        "Resposta do sensor de relação ar-combustível (banco 1, sensor 1)",
    "Air-Fuel Ratio Sensor Response (Bank 2 Sensor 1)" to
        "Resposta do sensor de relação ar-combustível (banco 2, sensor 1)",
    "Airbag \u2014 Driver Squib Circuit Fault" to
        "Airbag \u2014 Avaria no circuito do iniciador do condutor",
    "Alternator Load Input Failed" to "Falha na entrada de carga do alternador",
    "Barometric Pressure Sensor Circuit" to
        "Circuito do sensor de pressão barométrica",
    "Barometric Pressure Sensor High Voltage" to
        "Tensão alta no sensor de pressão barométrica",
    "Barometric Pressure Sensor Low Voltage" to
        "Tensão baixa no sensor de pressão barométrica",
    "Barometric Pressure Sensor Range/Performance Problem" to
        "Problema de gama/desempenho do sensor de pressão barométrica",
    "CAN Communication Bus Fault \u2014 Receive Error" to
        "Avaria no barramento de comunicação CAN \u2014 Erro de receção",
    "CAN Data Bus Fault" to "Avaria no barramento de dados CAN",
    "Climate Control System Failure" to "Falha do sistema de climatização",
    "Connection Turbocharger \u2014 Map Sensor Short to Ground" to
        "Turbocompressor \u2014 Curto-circuito à massa do sensor MAP",
    "Control Module Communication Bus Off" to
        "Barramento de comunicação da unidade de controlo desativado",
    "Cooling System Malfunction" to "Mau funcionamento do sistema de arrefecimento",
    "Cylinder 1 Injector Circuit Electrical Malfunction" to
        "Avaria elétrica no circuito do injetor do cilindro 1",
    "Cylinder 2 Injector Circuit Electrical Malfunction" to
        "Avaria elétrica no circuito do injetor do cilindro 2",
    "Cylinder 3 Injector Circuit Electrical Malfunction" to
        "Avaria elétrica no circuito do injetor do cilindro 3",
    "Cylinder 4 Injector Circuit Electrical Malfunction" to
        "Avaria elétrica no circuito do injetor do cilindro 4",
    "DPFE Sensor Downstream Hose Off or Plugged" to
        "Tubo a jusante do sensor DPFE desligado ou obstruído",
    "DPFE Sensor Upstream Hose Off or Plugged" to
        "Tubo a montante do sensor DPFE desligado ou obstruído",
    "ECM BATT Malfunction" to "Mau funcionamento da alimentação de bateria do ECM",
    "ECU Defective" to "ECU defeituosa",
    "ECU Hardware Failure" to "Falha de hardware da ECU",
    "EGR Flow Out of Self-Test Range" to "Caudal EGR fora da gama de autodiagnóstico",
    "EGR Valve Position Sensor Circuit Malfunction" to
        "Mau funcionamento do circuito do sensor de posição da válvula EGR",
    "EGR Valve Position Sensor Range/Performance" to
        "Gama/desempenho do sensor de posição da válvula EGR",
    "ETCS Actuator Power Source Circuit" to
        "Circuito de alimentação do atuador ETCS",
    "EVAP Control System Flow During Non-Purge" to
        "Caudal do sistema de controlo EVAP fora do ciclo de purga",
    "EVAP Control System Leak Detected (Control Canister System)" to
        "Fuga detetada no sistema de controlo EVAP (sistema do canister)",
    "EVAP Control System Leak Detected (Fuel Tank System)" to
        "Fuga detetada no sistema de controlo EVAP (depósito de combustível)",
    "EVAP Control System \u2014 Vacuum System Purge Control Solenoid Valve" to
        "Sistema de controlo EVAP \u2014 Eletroválvula de controlo de purga do sistema de vácuo",
    "EVAP Emission Control System \u2014 Leak Detected (Small Leak)" to
        "Sistema de controlo de emissões EVAP \u2014 Fuga detetada (fuga pequena)",
    "Electric Throttle Control System" to
        "Sistema de controlo eletrónico da borboleta",
    "Electrical Load Detector Circuit High Voltage" to
        "Tensão alta no circuito do detetor de carga elétrica",
    "Electrical Load Detector Circuit Low Voltage" to
        "Tensão baixa no circuito do detetor de carga elétrica",
    "Electrical Load Detector \u2014 Implausible Signal" to
        "Detetor de carga elétrica \u2014 Sinal não plausível",
    "Engine Control System Malfunction" to "Mau funcionamento do sistema de controlo do motor",
    "Engine Coolant Overtemperature \u2014 Protection Mode Active" to
        "Sobretemperatura do líquido de refrigeração do motor \u2014 Modo de proteção ativo",
    "Engine Oil Pressure Switch Circuit" to
        "Circuito do interruptor de pressão de óleo do motor",
    "Engine RPM or Vehicle Speed Limiter Reached" to
        "Limitador de RPM do motor ou de velocidade do veículo atingido",
    "Fuel Pump Control Out of Range" to "Controlo da bomba de combustível fora de gama",
    "Fuel Pump Driver Module Off-Line" to
        "Módulo controlador da bomba de combustível fora de linha",
    "Fuel Trim Cylinder Balance" to
        "Equilíbrio da correção de combustível entre cilindros",
    "G-Sensor Circuit Low Input" to "Entrada baixa no circuito do sensor G",
    "HO2S Heater Current Monitor Control Circuit Sensors 1" to
        "Circuito de controlo de monitorização de corrente do aquecedor HO2S, sensores 1",
    "HO2S Heater Current Monitor Control Circuit Sensors 2" to
        "Circuito de controlo de monitorização de corrente do aquecedor HO2S, sensores 2",
    "HO2S Insufficient Switching Sensor 1" to "Comutação insuficiente do sensor HO2S 1",
    "HO2S Insufficient Switching Sensor 2" to "Comutação insuficiente do sensor HO2S 2",
    "HO2S Transition Time Ratio Sensor 1" to
        "Rácio de tempo de transição do sensor HO2S 1",
    "HO2S Transition Time Ratio Sensor 2" to
        "Rácio de tempo de transição do sensor HO2S 2",
    "Idle Air Control System \u2014 High RPM" to
        "Sistema de controlo de ar de ralenti \u2014 RPM elevado",
    "Idle Air Control System \u2014 Low RPM" to
        "Sistema de controlo de ar de ralenti \u2014 RPM baixo",
    "Idle Air Control Underspeed Error" to
        "Erro de velocidade insuficiente do controlo de ar de ralenti",
    "Igniter Circuit Malfunction \u2014 No. 1" to
        "Mau funcionamento do circuito do ignitor \u2014 N.º 1",
    "Igniter Circuit Malfunction \u2014 No. 2" to
        "Mau funcionamento do circuito do ignitor \u2014 N.º 2",
    "Igniter Circuit Malfunction \u2014 No. 3" to
        "Mau funcionamento do circuito do ignitor \u2014 N.º 3",
    "Igniter Circuit Malfunction \u2014 No. 4" to
        "Mau funcionamento do circuito do ignitor \u2014 N.º 4",
    "Igniter Circuit Malfunction \u2014 No. 5" to
        "Mau funcionamento do circuito do ignitor \u2014 N.º 5",
    "Igniter Circuit Malfunction \u2014 No. 6" to
        "Mau funcionamento do circuito do ignitor \u2014 N.º 6",
    "Ignition Diagnostic Monitor (IDM) Input Circuit Malfunction" to
        "Mau funcionamento do circuito de entrada do monitor de diagnóstico de ignição (IDM)",
    "Injector Circuit Malfunction" to "Mau funcionamento do circuito do injetor",
    "Intake Air Duct Air Leak" to "Fuga de ar na conduta de admissão",
    "Internal Control Module Knock Sensor Error" to
        "Erro interno da unidade de controlo no sensor de detonação",
    "Internal Control Module Self-Check Failure" to
        "Falha na autoverificação interna da unidade de controlo",
    "Invalid Data Received from ECM/PCM" to "Dados inválidos recebidos do ECM/PCM",
    "Lack of HO2S Switch \u2014 Sensor Indicates Lean (Bank 1 Sensor 1)" to
        "Falta de comutação HO2S \u2014 O sensor indica mistura pobre (banco 1, sensor 1)",
    "Lack of HO2S Switch \u2014 Sensor Indicates Lean (Bank 2 Sensor 1)" to
        "Falta de comutação HO2S \u2014 O sensor indica mistura pobre (banco 2, sensor 1)",
    "Left Front ABS Wheel Speed Sensor Input Circuit Failure" to
        "Falha no circuito de entrada do sensor de velocidade da roda ABS dianteira esquerda",
    "Left Front Wheel Speed Sensor Circuit" to
        "Circuito do sensor de velocidade da roda dianteira esquerda",
    "Long Term Fuel Trim Additive \u2014 Bank 1 System Too Lean" to
        "Correção de combustível aditiva a longo prazo \u2014 Sistema demasiado pobre (banco 1)",
    "Long Term Fuel Trim Additive \u2014 Bank 1 System Too Rich" to
        "Correção de combustível aditiva a longo prazo \u2014 Sistema demasiado rico (banco 1)",
    "Long Term Fuel Trim Additive \u2014 Bank 2 System Too Lean" to
        "Correção de combustível aditiva a longo prazo \u2014 Sistema demasiado pobre (banco 2)",
    "Long Term Fuel Trim Additive \u2014 Bank 2 System Too Rich" to
        "Correção de combustível aditiva a longo prazo \u2014 Sistema demasiado rico (banco 2)",
    "Long Term Fuel Trim Multiplicative \u2014 Bank 1 System Too Lean" to
        "Correção de combustível multiplicativa a longo prazo \u2014 Sistema demasiado pobre (banco 1)",
    "Long Term Fuel Trim Multiplicative \u2014 Bank 2 System Too Lean" to
        "Correção de combustível multiplicativa a longo prazo \u2014 Sistema demasiado pobre (banco 2)",
    "Long Term Fuel Trim Multiplicative \u2014 Bank 2 System Too Rich" to
        "Correção de combustível multiplicativa a longo prazo \u2014 Sistema demasiado rico (banco 2)",
    "Lost Communication with ECM/PCM" to "Perda de comunicação com o ECM/PCM",
    "MAF Sensor Intermittent" to "Sensor MAF intermitente",
    "MAF Sensor Out of Self-Test Range" to "Sensor MAF fora da gama de autodiagnóstico",
    "Magnetic Clutch Circuit" to "Circuito da embraiagem magnética",
    "Manifold Absolute Pressure Higher Than Expected" to
        "Pressão absoluta do coletor mais alta do que o esperado",
    "Manifold Absolute Pressure Lower Than Expected" to
        "Pressão absoluta do coletor mais baixa do que o esperado",
    "Misfire Detected at Start" to "Falha de ignição detetada no arranque",
    "Misfire Detected with Low Fuel" to
        "Falha de ignição detetada com nível de combustível baixo",
    "Misfire Detected \u2014 Fuel Level Too Low" to
        "Falha de ignição detetada \u2014 Nível de combustível demasiado baixo",
    "Misfire Detected \u2014 No Communication with Brake Control Module" to
        "Falha de ignição detetada \u2014 Sem comunicação com a unidade de controlo dos travões",
    "Misfire Detected \u2014 Rough Road Data Not Available" to
        "Falha de ignição detetada \u2014 Dados de piso irregular não disponíveis",
    "Multiple Cylinder Misfire (includes Active Fuel Management faults)" to
        "Falha de ignição em vários cilindros (inclui falhas de gestão ativa de combustível)",
    "O2 Correction Behind Catalyst \u2014 Bank 1 Limit Attained" to
        "Correção de O2 após o catalisador \u2014 Limite atingido (banco 1)",
    "O2 Correction Behind Catalyst \u2014 Bank 2 Limit Attained" to
        "Correção de O2 após o catalisador \u2014 Limite atingido (banco 2)",
    "O2 Sensor Heating Circuit \u2014 Bank 1, Sensor 1 Short to B+" to
        "Circuito de aquecimento da sonda O2 \u2014 Banco 1, sensor 1, curto-circuito ao positivo",
    "O2 Sensor Heating Circuit \u2014 Bank 1, Sensor 2 Short to B+" to
        "Circuito de aquecimento da sonda O2 \u2014 Banco 1, sensor 2, curto-circuito ao positivo",
    "O2 Sensor Heating Circuit \u2014 Bank 2, Sensor 1 Short to B+" to
        "Circuito de aquecimento da sonda O2 \u2014 Banco 2, sensor 1, curto-circuito ao positivo",
    "O2 Sensor Heating Circuit \u2014 Bank 2, Sensor 2 Short to B+" to
        "Circuito de aquecimento da sonda O2 \u2014 Banco 2, sensor 2, curto-circuito ao positivo",
    "OBD-II Monitor Testing Incomplete" to "Testes dos monitores OBD-II incompletos",
    "Power Supply Low Voltage \u2014 ECU" to "Tensão de alimentação baixa \u2014 ECU",
    "Powertrain Control Module \u2014 Keep-Alive Memory Test Failure" to
        "Unidade de controlo do grupo motopropulsor \u2014 Falha no teste da memória permanente",
    "Random Misfire" to "Falha de ignição aleatória",
    "Right Front ABS Wheel Speed Sensor Input Circuit Failure" to
        "Falha no circuito de entrada do sensor de velocidade da roda ABS dianteira direita",
    "Right Front Wheel Speed Sensor Circuit" to
        "Circuito do sensor de velocidade da roda dianteira direita",
    "Secondary Air Injection System \u2014 Bank 1" to
        "Sistema de injeção de ar secundário \u2014 Banco 1",
    "Secondary Air Injection System \u2014 Bank 2" to
        "Sistema de injeção de ar secundário \u2014 Banco 2",
    "Secondary Air Injection System \u2014 High Flow" to
        "Sistema de injeção de ar secundário \u2014 Caudal elevado",
    "Secondary Air Injection System \u2014 Valve Circuit Short to Ground" to
        "Sistema de injeção de ar secundário \u2014 Curto-circuito à massa do circuito da válvula",
    "Secondary Air Injection System \u2014 Valve Circuit Short to Ground (Bank 2)" to
        "Sistema de injeção de ar secundário \u2014 Curto-circuito à massa do circuito da válvula (banco 2)",
    "Solar Sensor Circuit" to "Circuito do sensor solar",
    "Sub-Throttle Position Sensor" to "Sensor de posição da borboleta secundária",
    "Sub-Throttle Position Sensor Range/Performance" to
        "Gama/desempenho do sensor de posição da borboleta secundária",
    "Theft Detected \u2014 Engine Disabled" to "Roubo detetado \u2014 Motor desativado",
    "Theft Deterrent Fuel Enable Signal Lost" to
        "Sinal de ativação de combustível do sistema antirroubo perdido",
    "Theft Deterrent Learn Mode Active" to
        "Modo de aprendizagem do sistema antirroubo ativo",
    "Throttle Control Motor Circuit" to "Circuito do motor de controlo da borboleta",
    "Throttle Control Motor Lock" to "Bloqueio do motor de controlo da borboleta",
    "Throttle Position Higher Than Expected" to
        "Posição da borboleta mais alta do que o esperado",
    "Throttle Position Lower Than Expected" to
        "Posição da borboleta mais baixa do que o esperado",
    "Throttle Position Sensor Out of Range" to
        "Sensor de posição da borboleta fora de gama",
    "Throttle Position Sensor Out of Self-Test Range" to
        "Sensor de posição da borboleta fora da gama de autodiagnóstico",
    "Throttle Valve Control Motor 1 Circuit Failure" to
        "Falha no circuito do motor de controlo da borboleta 1",
    "Throttle Valve Control Motor 2 Circuit Failure" to
        "Falha no circuito do motor de controlo da borboleta 2",
    "Traction Control Delivered Torque Output Circuit" to
        "Circuito de saída de binário entregue pelo controlo de tração",
    "Unable to Bleed Up Fuel Tank Vacuum" to
        "Não é possível purgar o vácuo do depósito de combustível",
    "VTEC System Malfunction" to "Mau funcionamento do sistema VTEC",
    "Variable Valve Timing \u2014 Control Solenoid Valve A" to
        "Distribuição variável \u2014 Eletroválvula de controlo A",
    "Wide Open Throttle A/C Cut-Off Circuit Malfunction" to
        "Mau funcionamento do circuito de corte do ar condicionado à borboleta totalmente aberta"
)
